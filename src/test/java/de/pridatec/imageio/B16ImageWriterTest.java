package de.pridatec.imageio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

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
import java.nio.file.Files;

import javax.imageio.IIOException;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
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
				image.getRaster().setSample(x, y, 0, 1000 * y + x + 40000);
			}
		}
		return image;
	}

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
		file.delete();
		ImageWriter writer = ImageIO.getImageWritersByFormatName("b16").next();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
			writer.setOutput(out);
			writer.write(null, new IIOImage(image, null, metadata), param);
		}
		return file;
	}

	static PcoIIOMetadata readMetadata(File file) throws Exception {
		return (PcoIIOMetadata) B16Bytes.reader(ByteBuffer.wrap(Files.readAllBytes(file.toPath()))).getImageMetadata(0);
	}

	/** Every public field, those of the time and the matrix included. */
	static void assertSameFields(Object expected, Object actual) throws IllegalAccessException {
		for (Field field : expected.getClass().getFields()) {
			Object value = field.get(expected);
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
		assertTrue(ImageIO.write(gray16(5, 4), "b16", file));
		assertSamples(ImageIO.read(file), 5, 4, 0, 0, 1);
	}

	@Test
	public void writesSourceRegionAndBands() throws Exception {
		ImageWriteParam param = ImageIO.getImageWritersByFormatName("b16").next().getDefaultWriteParam();
		param.setSourceRegion(new Rectangle(1, 2, 3, 2));
		param.setSourceBands(new int[] { 0 });
		assertSamples(ImageIO.read(write(gray16(5, 4), null, param)), 3, 2, 1, 2, 1);
	}

	@Test
	public void refusesImagesThatAreNotOneBandOf16Bits() throws Exception {
		assertThrows(IIOException.class, () -> ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_BYTE_GRAY), "b16", folder.newFile()));
		BufferedImage rgb = ImageTypeSpecifier.createInterleaved(ColorSpace.getInstance(ColorSpace.CS_sRGB), new int[] { 0, 1, 2 },
				DataBuffer.TYPE_USHORT, false, false).createBufferedImage(2, 2);
		assertThrows(IIOException.class, () -> write(rgb, null, null));
	}

	@Test
	public void writesMetadataAndReadsItBack() throws Exception {
		BufferedImage image = gray16(4, 3);
		ImageWriter writer = ImageIO.getImageWritersByFormatName("b16").next();
		PcoIIOMetadata metadata = (PcoIIOMetadata) writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), null);
		BildStruct s = metadata.getBildStruct();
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
}
