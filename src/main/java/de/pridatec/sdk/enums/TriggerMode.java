package de.pridatec.sdk.enums;

/**
 * Trigger mode of the camera.
 * Each constant's value is its position, starting at 0.
 */
public enum TriggerMode {
	AUTOTRIGGER;

	public int getValue() {
		return ordinal();
	}

	/**
	 * Gives the constant of that value, otherwise the first constant.
	 */
	public static TriggerMode valueOf(int value) {
		TriggerMode[] all = values();
		return (value >= 0 && value < all.length) ? all[value] : all[0];
	}
}
