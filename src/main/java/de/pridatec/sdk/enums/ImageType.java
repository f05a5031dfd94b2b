package de.pridatec.sdk.enums;

/**
 * Black and white or color image.
 * Each constant's value is its position, starting at 0.
 */
public enum ImageType {
	BW, RGB;

	public int getValue() {
		return ordinal();
	}

	/**
	 * Gives the constant of that value, otherwise the first constant.
	 */
	public static ImageType valueOf(int value) {
		ImageType[] all = values();
		return (value >= 0 && value < all.length) ? all[value] : all[0];
	}
}
