package de.pridatec.sdk.enums;

/**
 * Version of the B16 struct, valued as stored in the file.
 */
public enum B16Version {
	UNDEFINED(0), V100(100), V200(200), V300(300), V301(301), V302(302), V304(304), V305(305), V306(306), V307(307),
	V308(308), V402(402), V405(405);

	/**
	 * The newest version, the one a struct is upgraded to when read.
	 */
	public static final B16Version CURRENT = V405;

	private final int value;

	private B16Version(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Gives the constant of that value, otherwise the first constant: a version not listed reads as
	 * UNDEFINED.
	 */
	public static B16Version valueOf(int value) {
		for (B16Version version : values()) {
			if (version.value == value) {
				return version;
			}
		}
		return UNDEFINED;
	}
}
