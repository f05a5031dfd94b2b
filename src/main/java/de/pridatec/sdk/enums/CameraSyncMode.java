package de.pridatec.sdk.enums;

/**
 * Synchronization mode of the camera.
 * Each constant's value is its position, starting at 0.
 */
public enum CameraSyncMode {
	STANDALONE, SLAVE;

	public int getValue() {
		return ordinal();
	}

	/**
	 * Gives the constant of that value, otherwise the first constant.
	 */
	public static CameraSyncMode valueOf(int value) {
		CameraSyncMode[] all = values();
		return (value >= 0 && value < all.length) ? all[value] : all[0];
	}
}
