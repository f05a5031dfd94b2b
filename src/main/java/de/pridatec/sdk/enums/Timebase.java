package de.pridatec.sdk.enums;

/**
 * Time base of the exposure time.
 * Each constant's value is its position, starting at 0.
 */
public enum Timebase {
	NS;

	public int getValue() {
		return ordinal();
	}

	/**
	 * Gives the constant of that value, otherwise the first constant.
	 */
	public static Timebase valueOf(int value) {
		Timebase[] all = values();
		return (value >= 0 && value < all.length) ? all[value] : all[0];
	}
}
