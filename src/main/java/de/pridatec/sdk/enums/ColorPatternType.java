package de.pridatec.sdk.enums;

/**
 * Type of the sensor's color pattern.
 * Each constant's value is its position, starting at 0.
 */
public enum ColorPatternType {
	RED, GREEN_RED, GREEN_BLUE, BLUE;

	public int getValue() {
		return ordinal();
	}

	/**
	 * Gives the constant of that value, otherwise the first constant.
	 */
	public static ColorPatternType valueOf(int value) {
		ColorPatternType[] all = values();
		return (value >= 0 && value < all.length) ? all[value] : all[0];
	}
}
