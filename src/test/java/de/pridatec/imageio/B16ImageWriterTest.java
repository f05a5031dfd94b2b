/*
 * Round-trips 16-bit gray images through the b16 writer and reader that Image I/O registers,
 * checking every sample against the gray16 pattern, and checks that the writer rejects other image
 * layouts. Metadata is compared field by field after a write and a read, after writing a reader's
 * own metadata again, and after converting TIFF metadata. That TIFF metadata comes both from a
 * written TIFF file and from hand-built entries with and without tag 50495. Each test writes into
 * its own temporary folder.
 */
package de.pridatec.imageio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.twelvemonkeys.imageio.metadata.tiff.TIFF;
import com.twelvemonkeys.imageio.metadata.tiff.TIFFEntry;
import com.twelvemonkeys.imageio.plugins.tiff.TIFFImageMetadata;

import de.pridatec.sdk.BildStruct;
import de.pridatec.sdk.SRGBColorCorrectionCoefficients;
import de.pridatec.sdk.Systemtime;
import de.pridatec.sdk.enums.CameraSyncMode;
import de.pridatec.sdk.enums.ColorPatternType;
import de.pridatec.sdk.enums.ImageType;

import java.awt.Rectangle;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import javax.imageio.IIOException;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class B16ImageWriterTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A 16-bit gray image whose sample at (x, y) is 1000 * y + x + 40000. */
	static BufferedImage gray16(int width, int height) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Every sample lies above 32767 (44006 at most for a 7 x 5 image), so reading them
				// as signed shorts would change them. While the width stays below 1000, each value
				// belongs to one pixel.
				image.getRaster().setSample(x, y, 0, 1000 * y + x + 40000);
			}
		}
		return image;
	}

	/**
	 * Pixel (x, y) of the result must hold the gray16 sample at (x0 + x * step, y0 + y * step).
	 * For x0 = y0 = 1 and step 2, pixel (2, 1) maps to source (5, 3), which is 3000 + 5 + 40000 =
	 * 43005.
	 */
	static void assertSamples(BufferedImage image, int width, int height, int x0, int y0, int step) {
		assertEquals(width, image.getWidth());
		assertEquals(height, image.getHeight());
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				assertEquals(1000 * (y0 + y * step) + x0 + x * step + 40000, image.getRaster().getSample(x, y, 0));
			}
		}
	}

	/** Writes the image with the B16 writer that Image I/O finds, and the given metadata and param. */
	File write(BufferedImage image, IIOMetadata metadata, ImageWriteParam param) throws Exception {
		File file = folder.newFile();
		// newFile reserves a unique name, and the empty file is deleted so that the output stream
		// creates the file itself.
		file.delete();
		// If no writer is registered for b16, next throws NoSuchElementException.
		ImageWriter writer = ImageIO.getImageWritersByFormatName("b16").next();
		// The stream is closed before the file is returned, so all written bytes are in the file
		// before any test reads it.
		try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
			writer.setOutput(out);
			writer.write(null, new IIOImage(image, null, metadata), param);
		}
		return file;
	}

	static PcoIIOMetadata readMetadata(File file) throws Exception {
		// The whole file is read into memory, and the reader that B16Bytes builds over those bytes
		// supplies the metadata of image 0. The cast throws ClassCastException for any other
		// metadata type.
		return (PcoIIOMetadata) B16Bytes.reader(ByteBuffer.wrap(Files.readAllBytes(file.toPath()))).getImageMetadata(0);
	}

	/** Every public field, those of the time and the matrix included. */
	static void assertSameFields(Object expected, Object actual) throws IllegalAccessException {
		// getFields yields only public fields, inherited ones included. actual must be an instance
		// of each field's declaring class, or field.get throws IllegalArgumentException.
		for (Field field : expected.getClass().getFields()) {
			Object value = field.get(expected);
			// A null nested value fails both instanceof checks and falls through to a plain equals
			// check, with the field name as the message.
			if (value instanceof Systemtime || value instanceof SRGBColorCorrectionCoefficients) {
				assertSameFields(value, field.get(actual));
			} else {
				assertEquals(field.getName(), value, field.get(actual));
			}
		}
	}

	@Test
	public void writesGrayImageThroughImageIO() throws Exception {
		File file = new File(folder.getRoot(), "image.b16");
		// ImageIO.write returns false when no writer takes the format, so the assertTrue fails
		// before the read.
		assertTrue(ImageIO.write(gray16(5, 4), "b16", file));
		assertSamples(ImageIO.read(file), 5, 4, 0, 0, 1);
	}

	@Test
	public void writesSourceRegionSubsamplingAndBands() throws Exception {
		ImageWriteParam param = ImageIO.getImageWritersByFormatName("b16").next().getDefaultWriteParam();
		param.setSourceRegion(new Rectangle(1, 1, 5, 3));
		// Offsets 0, 0 start the grid at the region's corner (1, 1). The three rows 1 to 3 at step
		// 2 keep rows 1 and 3.
		param.setSourceSubsampling(2, 2, 0, 0);
		param.setSourceBands(new int[] { 0 });
		// Columns 1, 3 and 5 of rows 1 and 3: five columns at subsampling 2 round up to three.
		assertSamples(ImageIO.read(write(gray16(7, 5), null, param)), 3, 2, 1, 1, 2);
	}

	@Test
	public void refusesImagesThatAreNotOneBandOf16Bits() throws Exception {
		// The 8-bit gray image has one band of the wrong size, and the second image has three
		// 16-bit bands, so each condition is tested on its own.
		assertThrows(IIOException.class, () -> ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_BYTE_GRAY), "b16", folder.newFile()));
		BufferedImage rgb = ImageTypeSpecifier.createInterleaved(ColorSpace.getInstance(ColorSpace.CS_sRGB), new int[] { 0, 1, 2 },
				DataBuffer.TYPE_USHORT, false, false).createBufferedImage(2, 2);
		assertThrows(IIOException.class, () -> write(rgb, null, null));
	}

	@Test
	public void writesMetadataAndReadsItBack() throws Exception {
		BufferedImage image = gray16(4, 3);
		ImageWriter writer = ImageIO.getImageWritersByFormatName("b16").next();
		// Starts from the writer's default metadata for this image type rather than from a new
		// struct.
		PcoIIOMetadata metadata = (PcoIIOMetadata) writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), null);
		BildStruct s = metadata.getBildStruct();
		// The values cover nested time and matrix fields, booleans, enums, doubles and negative
		// numbers. The exposure time of 4000000000 is above the int maximum 2147483647, so a field
		// narrowed to 32 bits would fail the comparison.
		s.time.year = 2026;
		s.time.milliseconds = 999;
		s.ticks = 123;
		s.xRes = 4;
		s.yRes = 3;
		s.text = "camera note";
		s.isDouble = true;
		s.weHaveT0 = true;
		s.bwMax = 4000;
		s.colLut = 2;
		s.isColor = true;
		s.bMax2 = 3000;
		s.alignUpper = true;
		s.gammaLutC2 = 1.5;
		s.colorPatternType = ColorPatternType.BLUE;
		s.bitRes = 14;
		s.dSaturation = 80.5;
		s.colorTemp = 5600;
		s.gamma = 120;
		s.colorCoeff.a11 = 1.25;
		s.colorCoeff.a33 = 0.75;
		s.hasMetaData = true;
		s.darkOffset = 100;
		s.imageCounter = 12345678;
		s.imageTimeUs = 654321;
		s.sensorTemperature = -12;
		s.exposureTime = 4000000000L;
		s.binningX = 2;
		s.binningY = 32;
		s.cameraSyncMode = CameraSyncMode.SLAVE;
		s.cameraSerialNo = 777;
		s.imageType = ImageType.RGB;
		s.colorPattern = 0x1234;
		s.eventNumber = 9;
		s.imageSizeYoffset = 8;
		s.compression = 1;
		s.randomIndex = 5;
		s.diffToT0 = -7;

		File file = write(image, metadata, null);
		assertSamples(ImageIO.read(file), 4, 3, 0, 0, 1);
		PcoIIOMetadata read = readMetadata(file);
		assertSameFields(s, read.getBildStruct());

		// What a reader returned is written as it is.
		assertSameFields(s, readMetadata(write(image, read, null)).getBildStruct());
	}

	@Test
	public void convertsTiffToB16() throws Exception {
		File tiff = new File(folder.getRoot(), "image.tif");
		// Writing TIFF needs a TIFF writer registered with Image I/O, and the assertTrue fails
		// early when none takes the image.
		assertTrue(ImageIO.write(gray16(30, 20), "tiff", tiff));
		IIOImage image;
		try (ImageInputStream in = ImageIO.createImageInputStream(tiff)) {
			ImageReader reader = ImageIO.getImageReaders(in).next();
			reader.setInput(in);
			image = reader.readAll(0, null);
		}
		// The first reader found must give TIFFImageMetadata, the same class the next test builds
		// by hand. That metadata goes to the b16 writer unchanged.
		assertTrue(image.getMetadata() instanceof TIFFImageMetadata);

		File b16 = write((BufferedImage) image.getRenderedImage(), image.getMetadata(), null);
		assertSamples(ImageIO.read(b16), 30, 20, 0, 0, 1);
		BildStruct s = readMetadata(b16).getBildStruct();
		// The checked struct fields match the 30 x 20 source with one gray band of 16 bits.
		assertEquals(30, s.xRes);
		assertEquals(20, s.yRes);
		assertEquals(16, s.bitRes);
		assertFalse(s.isColor);
	}

	@Test
	public void convertsTiffMetadataWithAndWithoutThePcoTag() throws Exception {
		BildStruct s = new BildStruct();
		s.text = "from the tag";
		s.xRes = 4;
		s.yRes = 3;
		s.bitRes = 12;
		s.imageCounter = 4321;
		s.colorCoeff.a12 = 0.5;
		s.diffToT0 = 3;
		// The struct is first written into a b16 file, so the tag values below use the writer's
		// own byte layout of it.
		byte[] file = Files.readAllBytes(write(gray16(4, 3), new PcoIIOMetadata(s), null).toPath());
		// The tag holds one leading value, then the struct: as bytes four of them, as shorts one.
		byte[] bytes = Arrays.copyOfRange(file, B16Bytes.STRUCT - 4, B16Bytes.FULL);
		int[] shorts = new int[(B16Bytes.FULL - B16Bytes.STRUCT) / 2 + 1];
		// Reading starts at STRUCT - 2, so shorts[0] is the leading value and each later short
		// covers two bytes of the struct.
		ByteBuffer values = ByteBuffer.wrap(file, B16Bytes.STRUCT - 2, shorts.length * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < shorts.length; i++) {
			// TIFF SHORT values are unsigned, so each short is masked into 0 to 65535, and 0xFFFF
			// becomes 65535 rather than -1.
			shorts[i] = values.getShort() & 0xffff;
		}
		B16ImageWriter writer = new B16ImageWriter();
		// The same tag 50495 is given once as BYTE values and once as SHORT values. Each form
		// alone must convert back into an equal struct.
		for (TIFFEntry tag : new TIFFEntry[] { new TIFFEntry(50495, TIFF.TYPE_BYTE, bytes), new TIFFEntry(50495, TIFF.TYPE_SHORT, shorts) }) {
			IIOMetadata converted = writer.convertImageMetadata(new TIFFImageMetadata(Collections.singletonList(tag)), null, null);
			assertSameFields(s, ((PcoIIOMetadata) converted).getBildStruct());
		}

		// Without tag 50495, standard TIFF tags describe the image: 256 is width 30, 257 is height
		// 20 given as LONG, 258 is three samples of 10 bits, and 262 is photometric value 2, which
		// TIFF defines as RGB.
		TIFFImageMetadata rgb = new TIFFImageMetadata(Arrays.asList(new TIFFEntry(256, TIFF.TYPE_SHORT, 30),
				new TIFFEntry(257, TIFF.TYPE_LONG, 20L), new TIFFEntry(258, TIFF.TYPE_SHORT, new int[] { 10, 10, 10 }),
				new TIFFEntry(262, TIFF.TYPE_SHORT, 2)));
		BildStruct converted = ((PcoIIOMetadata) writer.convertImageMetadata(rgb, null, null)).getBildStruct();
		assertEquals(30, converted.xRes);
		assertEquals(20, converted.yRes);
		// bitRes takes the 10 bits per sample, not the 30-bit total of all three bands.
		assertEquals(10, converted.bitRes);
		assertTrue(converted.isColor);
	}
}
