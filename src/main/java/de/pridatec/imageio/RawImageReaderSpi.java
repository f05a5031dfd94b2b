/*
 * Registers the raw reader with the Image IO service registry, accepting ImageInputStream sources
 * under the format names raw and RAW, with no file suffixes or MIME types. Only a
 * RawImageInputStream passes canDecodeInput, so the reader is chosen when callers wrap image data
 * in that type, and never for an arbitrary stream. Image metadata is offered in the standard
 * format and in PcoIIOMetadataFormat as the native one.
 */
package de.pridatec.imageio;

import java.io.IOException;
import java.util.Locale;

import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

public class RawImageReaderSpi extends ImageReaderSpi {
	
	static final String     vendorName                              = "PCO"; //$NON-NLS-1$
	static final String     version                                 = "1.0"; //$NON-NLS-1$
	static final String     readerClassName                         = "de.pridatec.imageio.RawImageReader"; //$NON-NLS-1$
	static final String[]   names                                   = {"raw", "RAW"}; //$NON-NLS-1$ //$NON-NLS-2$
	static final String[]   suffixes                                = null;
	static final String[]   MIMETypes                               = null;
	static final String[]   writerSpiNames                          = null;
	static final boolean    supportsStandardStreamMetadataFormat    = false;
	static final String     nativeStreamMetadataFormatName          = null;
	static final String     nativeStreamMetadataFormatClassName     = null;
	static final String[]   extraStreamMetadataFormatNames          = null;
	static final String[]   extraStreamMetadataFormatClassNames     = null;
	static final boolean    supportsStandardImageMetadataFormat     = true;
	static final String     nativeImageMetadataFormatName           = "de_pridatec_metadata_1.0"; //$NON-NLS-1$
	/**
	 * The base class loads this class by name and calls its static getInstance to obtain the
	 * format, a method PcoIIOMetadataFormat provides.
	 */
	static final String     nativeImageMetadataFormatClassName      = "de.pridatec.imageio.PcoIIOMetadataFormat"; //$NON-NLS-1$
	static final String[]   extraImageMetadataFormatNames           = null;
	static final String[]   extraImageMetadataFormatClassNames      = null;
	
	public RawImageReaderSpi() {
		super(vendorName, 
				version, 
				names, 
				suffixes, 
				MIMETypes, 
				readerClassName, 
				new Class<?>[]{ImageInputStream.class},
				writerSpiNames,
				supportsStandardStreamMetadataFormat,
				nativeStreamMetadataFormatName,
				nativeStreamMetadataFormatClassName,
				extraStreamMetadataFormatNames,
				extraStreamMetadataFormatClassNames,
				supportsStandardImageMetadataFormat,
				nativeImageMetadataFormatName,
				nativeImageMetadataFormatClassName,
				extraImageMetadataFormatNames,
				extraImageMetadataFormatClassNames);
	}
	
	@Override
	public boolean canDecodeInput(Object source) throws IOException {
		// Only the type of the source is checked; no bytes are read from it.
		return source instanceof RawImageInputStream;
	}
	
	@Override
	public ImageReader createReaderInstance(Object extension)
			throws IOException {
		// The extension argument is ignored, and each call builds a new reader.
		return new RawImageReader();
	}
	
	@Override
	public String getDescription(Locale locale) {
		return "Image Reader of the raw data from PCO cameras"; //$NON-NLS-1$
	}
}
