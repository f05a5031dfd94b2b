package de.pridatec.sdk.enums;

/**
 * Source of the image time.
 * Each constant's value is its position, starting at 0.
 */
public enum ImageTimeStatus {
	INTERNAL_OSC;

	public int getValue() {
		return ordinal();
	}

	/**
	 * Gives the constant of that value, otherwise the first constant.
	 */
	public static ImageTimeStatus valueOf(int value) {
		ImageTimeStatus[] all = values();
		return (value >= 0 && value < all.length) ? all[value] : all[0];
	}
}
