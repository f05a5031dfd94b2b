package de.pridatec.sdk.enums;

/**
 * Where the camera put its timestamp into the image.
 * Each constant's value is its position, starting at 0.
 */
public enum TimestampPosition {
	NONE;

	public int getValue() {
		return ordinal();
	}

	/**
	 * Gives the constant of that value, otherwise the first constant.
	 */
	public static TimestampPosition valueOf(int value) {
		TimestampPosition[] all = values();
		return (value >= 0 && value < all.length) ? all[value] : all[0];
	}
}
