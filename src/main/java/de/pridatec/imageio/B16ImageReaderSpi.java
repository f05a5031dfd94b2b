/*
 * Registers the B16 reader with javax.imageio. The constructor passes the static format
 * descriptors to ImageReaderSpi. canDecodeInput recognizes a stream by its first four bytes
 * without moving it, and createReaderInstance returns a new B16ImageReader for each request.
 */
package de.pridatec.imageio;

import java.io.IOException;
import java.util.Locale;

import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

public class B16ImageReaderSpi extends ImageReaderSpi {

    static final String vendorName = "PCO";
    static final String version = "1.0";
    static final String readerClassName = "de.pridatec.imageio.B16ImageReader";
    static final String[] names = { "b16", "B16" };
    static final String[] suffixes = { "b16" };
    static final String[] MIMETypes = { "image/x-b16" };
    /**
     * Names the writer provider by class name only; this class does not load it.
     */
    static final String[] writerSpiNames = { "de.pridatec.imageio.B16ImageWriterSpi" };
    static final boolean supportsStandardStreamMetadataFormat = false;
    static final String nativeStreamMetadataFormatName = null;
    static final String nativeStreamMetadataFormatClassName = null;
    static final String[] extraStreamMetadataFormatNames = null;
    static final String[] extraStreamMetadataFormatClassNames = null;
    /**
     * Image metadata is offered in the standard format and in the native format named below, which
     * the named class implements.
     */
    static final boolean supportsStandardImageMetadataFormat = true;
    static final String nativeImageMetadataFormatName = "de_pridatec_metadata_1.0";
    static final String nativeImageMetadataFormatClassName = "de.pridatec.imageio.PcoIIOMetadataFormat";
    static final String[] extraImageMetadataFormatNames = null;
    static final String[] extraImageMetadataFormatClassNames = null;

    /**
     * Declares only ImageInputStream as an input type, which matches what B16ImageReader.setInput
     * accepts.
     */
    public B16ImageReaderSpi() {
        super(
            vendorName,
            version,
            names,
            suffixes,
            MIMETypes,
            readerClassName,
            new Class[] { ImageInputStream.class },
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
            extraImageMetadataFormatClassNames
        );
    }

    /**
     * Compares the first four bytes with a fixed signature; the mark and the reset in finally put
     * the stream back where it was. Any other source type returns false without reading anything.
     */
    @Override
    public boolean canDecodeInput(Object source) throws IOException {
        if(source instanceof ImageInputStream) {
            ImageInputStream iis = (ImageInputStream)source;
            byte[] b = new byte[4];
            iis.mark();
            // A stream shorter than four bytes ends here with an EOFException, not false, and
            // the reset still runs.
            try {
                iis.readFully(b);
            } finally {
                iis.reset();
            }
            // "PCO-"
            return b[0] == 0x50 && b[1] == 0x43 && b[2] == 0x4F && b[3] == 0x2D;
        } else {
            return false;
        }
    }

    /**
     * The extension argument is ignored; each call returns an independent reader.
     */
    @Override
    public ImageReader createReaderInstance(Object extension) throws IOException {
        return new B16ImageReader();
    }

    /**
     * Returns the same text for every locale.
     */
    @Override
    public String getDescription(Locale locale) {
        return "PCO B16 Image Reader";
    }
    
}
