package de.pridatec.common;

import de.pridatec.sdk.BildStruct;

/**
 * Metadata of one camera image: its B16 struct.
 */
public interface ImageMetadata {

	BildStruct getBildStruct();
}
