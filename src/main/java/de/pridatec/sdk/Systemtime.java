package de.pridatec.sdk;

/**
 * Date and time of an image, as stored field by field (16 bits each) in the B16 struct.
 */
public class Systemtime {
	public int year;
	public int month;
	public int dayOfWeek;
	public int day;
	public int hour;
	public int minute;
	public int second;
	public int milliseconds;
}
