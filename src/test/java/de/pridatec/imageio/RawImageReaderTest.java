/*
 * Checks that the raw reader turns AbstractImageData objects, handed in through a
 * RawImageInputStream, into 16-bit gray images. The tests cover reading several images in any
 * order and more than once, each with its own metadata. They also cover finding the reader through
 * Image I/O probing and refusing compressed data. Every test image is 3 x 2, with consecutive
 * samples starting from a chosen first value.
 */
package de.pridatec.imageio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import de.pridatec.common.AbstractImageData;
import de.pridatec.common.ImageMetadata;
import de.pridatec.sdk.BildStruct;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Iterator;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import org.junit.Test;

public class RawImageReaderTest {

	/** A 3 x 2 image as a camera program hands it in: samples first + 0, first + 1, ... little-endian. */
	static AbstractImageData image(final int first, final boolean compressed, final ImageMetadata metadata) {
		return new AbstractImageData() {
			@Override
			public int getWidth() {
				return 3;
			}

			@Override
			public int getHeight() {
				return 2;
			}

			@Override
			public boolean isCompressed() {
				return compressed;
			}

			@Override
			public ImageMetadata getMetadata() {
				return metadata;
			}

			@Override
			public InputStream getInputStream() {
				// Each call builds a fresh stream of 12 bytes, so an image can be read again. The
				// cast keeps the low 16 bits: 40000 becomes the short -25536, stored as bytes 0x40
				// 0x9C, and reads back as 40000 when taken as unsigned.
				ByteBuffer b = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
				for (int i = 0; i < 6; i++) {
					b.putShort((short) (first + i));
				}
				return new ByteArrayInputStream(b.array());
			}
		};
	}

	static void assertSamples(BufferedImage image, int first) {
		assertEquals(3, image.getWidth());
		assertEquals(2, image.getHeight());
		for (int i = 0; i < 6; i++) {
			// Samples run row by row, so i = 4 is column 1 of row 1.
			assertEquals(first + i, image.getRaster().getSample(i % 3, i / 3, 0));
		}
	}

	@Test
	public void readsEachImageOfTheStreamWithItsMetadata() throws Exception {
		BildStruct second = new BildStruct();
		second.text = "second";
		ImageReader reader = ImageIO.getImageReadersByFormatName("raw").next();
		reader.setInput(new RawImageInputStream(Arrays.asList(image(40000, false, null), image(7, false, new PcoIIOMetadata(second)))));

		assertEquals(2, reader.getNumImages(true));
		// Reading image 1, then 0, then 1 again needs random access and rereading of earlier
		// images.
		assertSamples(reader.read(1), 7);
		assertSamples(reader.read(0), 40000);
		assertSamples(reader.read(1), 7);
		assertEquals("second", ((PcoIIOMetadata) reader.getImageMetadata(1)).getBildStruct().text);
		// The first image was handed in with null metadata.
		assertNull(reader.getImageMetadata(0));
		assertThrows(IndexOutOfBoundsException.class, () -> reader.read(2));
	}

	@Test
	public void probingFindsTheReaderForAStreamWhoseImageIsOpen() throws Exception {
		RawImageInputStream stream = new RawImageInputStream(image(300, false, null));
		Iterator<ImageReader> readers = ImageIO.getImageReaders(stream);
		ImageReader reader = readers.next();
		// getImageReaders yields every registered reader whose provider accepts the stream. Other
		// readers are skipped, and next throws NoSuchElementException if the raw reader is not
		// among them.
		while (!(reader instanceof RawImageReader)) {
			reader = readers.next();
		}
		reader.setInput(stream);
		assertSamples(reader.read(0), 300);
	}

	@Test
	public void refusesCompressedImages() throws Exception {
		ImageReader reader = new RawImageReaderSpi().createReaderInstance(null);
		reader.setInput(new RawImageInputStream(image(0, true, null)));
		// setInput accepts the compressed image, and the refusal comes as an IIOException from
		// read.
		assertThrows(IIOException.class, () -> reader.read(0));
	}
}
