package de.pridatec.sdk.enums;

/**
 * Subtype of the camera, within its camera type.
 * Each constant's value is its position, starting at 0.
 */
public enum CameraSubtype {
	UNDEFINED;

	public int getValue() {
		return ordinal();
	}

	/**
	 * Gives the constant of that value, otherwise the first constant.
	 */
	public static CameraSubtype valueOf(int value) {
		CameraSubtype[] all = values();
		return (value >= 0 && value < all.length) ? all[value] : all[0];
	}

	/**
	 * Gives the subtype of that value for the given camera type, otherwise the first constant.
	 */
	public static CameraSubtype valueOf(int value, CameraType cameraType) {
		return valueOf(value);
	}
}
