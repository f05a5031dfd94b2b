package de.pridatec.sdk.enums;

/**
 * Synchronization status of the camera.
 * Each constant's value is its position, starting at 0.
 */
public enum SyncStatus {
	OFF;

	public int getValue() {
		return ordinal();
	}

	/**
	 * Gives the constant of that value, otherwise the first constant.
	 */
	public static SyncStatus valueOf(int value) {
		SyncStatus[] all = values();
		return (value >= 0 && value < all.length) ? all[value] : all[0];
	}
}
