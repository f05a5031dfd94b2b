package de.pridatec.sdk.enums;

/**
 * Type of the camera that took the image.
 * Each constant's value is its position, starting at 0.
 */
public enum CameraType {
	UNDEFINED;

	public int getValue() {
		return ordinal();
	}

	/**
	 * Gives the constant of that value, otherwise the first constant.
	 */
	public static CameraType valueOf(int value) {
		CameraType[] all = values();
		return (value >= 0 && value < all.length) ? all[value] : all[0];
	}
}
