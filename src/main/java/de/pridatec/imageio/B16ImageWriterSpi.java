/*
 * Describes the .b16 writer to the Image I/O registry. The constructor hands fixed values (format
 * names, suffix, MIME type, output type, metadata format names) to ImageWriterSpi, which uses them
 * to match requests to this provider. canEncodeImage then filters image types, and
 * createWriterInstance builds the writer.
 */
package de.pridatec.imageio;

import java.util.Locale;

import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.spi.ImageWriterSpi;
import javax.imageio.stream.ImageOutputStream;

/**
 * This class implements the ServiceProviderInterface (SPI) for
 * the B16ImageWriter (see there).
 * 
 * See de.pridatec.imageio.B16ImageReaderSpi for further information.
*/
public class B16ImageWriterSpi extends ImageWriterSpi {
	
    static final String vendorName = "PCO";

    static final String version = "1.0";

    static final String writerClassName =
        "de.pridatec.imageio.B16ImageWriter";

    static final String [] names = { "b16", "B16" };

    static final String [] suffixes = { "b16" };

    static final String [] MIMETypes = { "image/x-b16" };

    /**
     * Points to the matching reader provider by class name.
     */
    static final String [] readerSpiNames =
        {"de.pridatec.imageio.B16ImageReaderSpi"};

    static final boolean supportsStandardStreamMetadataFormat = false;

    static final String nativeStreamMetadataFormatName = null;

    static final String nativeStreamMetadataFormatClassName = null;

    static final String [] extraStreamMetadataFormatNames = null;

    static final String [] extraStreamMetadataFormatClassNames = null;

    static final boolean supportsStandardImageMetadataFormat = true;

    /**
     * Names the native image metadata format that PcoIIOMetadata objects are meant to carry.
     */
    static final String nativeImageMetadataFormatName =
							    "de_pridatec_metadata_1.0";

    static final String nativeImageMetadataFormatClassName =
							    "de.pridatec.imageio.PcoIIOMetadataFormat";

    static final String [] extraImageMetadataFormatNames = null;

    static final String [] extraImageMetadataFormatClassNames = null;
	
	public B16ImageWriterSpi(){
		// The only accepted output type is ImageOutputStream, matching B16ImageWriter.setOutput,
		// which rejects anything else.
		super(vendorName, version,
				  names, suffixes, MIMETypes,
				  writerClassName, 
				  new Class[] { ImageOutputStream.class },
				  readerSpiNames, 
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
	
	/**
	 * Returns true if the image type can be encoded by this
	 * service provider, i.e. only for images of one band.
	 */
	@Override
	public boolean canEncodeImage(ImageTypeSpecifier imageType) {
		// Only the band count is checked here. write also requires TYPE_USHORT data, so a one-band
		// 8-bit type passes this check and then fails in write with an IIOException.
		return imageType.getNumBands() == 1;
	}

	/**
	 * Returns a localized description for this B16ImageWriterSpi.
	 */
	@Override
	public String getDescription(Locale locale) {
		return "PCO B16 Image Writer";
	}
	
	/**
	 * Returns a new instance of the matching B16ImageWriter.
	 */
	@Override
	public ImageWriter createWriterInstance(Object extension) {
		// The extension argument is ignored. Each call returns a new writer, which constructs its
		// own new B16ImageWriterSpi instead of using this one.
		return new B16ImageWriter();
	}
}
