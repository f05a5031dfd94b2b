package de.pridatec.imageio;

import de.pridatec.common.ImageMetadata;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferUShort;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.Iterator;

import javax.imageio.IIOException;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadata;

/**
 * ImageReader for raw camera images, read from a RawImageInputStream: each image is width x height
 * unsigned 16-bit little-endian samples, row by row.
 */
public class RawImageReader extends ImageReader {

	private RawImageInputStream stream;

	public RawImageReader() {
		super(new RawImageReaderSpi());
	}

	@Override
	public void setInput(Object input, boolean seekForwardOnly, boolean ignoreMetadata) {
		super.setInput(input, seekForwardOnly, ignoreMetadata);
		if (input != null && !(input instanceof RawImageInputStream)) {
			throw new IllegalArgumentException("input not a RawImageInputStream!");
		}
		this.stream = (RawImageInputStream) input;
		if (stream != null) {
			stream.setByteOrder(ByteOrder.LITTLE_ENDIAN);
		}
	}

	private RawImageInputStream getStream() {
		if (stream == null) {
			throw new IllegalStateException("No input source set!");
		}
		return stream;
	}

	@Override
	public int getNumImages(boolean allowSearch) {
		return getStream().getNumImages();
	}

	@Override
	public int getWidth(int imageIndex) {
		return getStream().getWidth();
	}

	@Override
	public int getHeight(int imageIndex) {
		return getStream().getHeight();
	}

	/**
	 * Always 16-bit unsigned grayscale, as B16ImageReader gives.
	 */
	@Override
	public Iterator<ImageTypeSpecifier> getImageTypes(int imageIndex) {
		return Collections.singletonList(ImageTypeSpecifier.createGrayscale(16, DataBuffer.TYPE_USHORT, false)).iterator();
	}

	@Override
	public IIOMetadata getStreamMetadata() {
		return null;
	}

	/**
	 * Null where the stream holds no metadata, as for the single stream a B16ImageReader hands in.
	 */
	@Override
	public IIOMetadata getImageMetadata(int imageIndex) {
		ImageMetadata metadata = getStream().getMetadata(imageIndex);
		return (metadata == null) ? null : new PcoIIOMetadata(metadata.getBildStruct());
	}

	@Override
	public BufferedImage read(int imageIndex, ImageReadParam param) throws IOException {
		RawImageInputStream in = getStream();
		if (in.isCompressed()) {
			throw new IIOException("Compressed raw images are not supported!");
		}
		in.openSubstreamOnImage(imageIndex);
		BufferedImage image = getImageTypes(imageIndex).next().createBufferedImage(in.getWidth(), in.getHeight());
		// The raster's rows lie one after the other, so the samples are read in one go.
		short[] samples = ((DataBufferUShort) image.getRaster().getDataBuffer()).getData();
		in.readFully(samples, 0, samples.length);
		return image;
	}
}
