/*
 * Checks B16ImageReader through Image I/O lookup, using files that B16Bytes builds in memory. The
 * tests cover finding the provider, reading full and short headers, upgrading older struct
 * versions, falling back for unknown versions, replacing wrong values, and the shape of both
 * metadata trees. Each test writes a few bytes at known offsets of the header or struct, then
 * asserts on the samples or the struct fields the reader produced.
 */
package de.pridatec.imageio;

import static de.pridatec.imageio.B16Bytes.STRUCT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.pridatec.sdk.BildStruct;
import de.pridatec.sdk.enums.B16Version;
import de.pridatec.sdk.enums.CameraSyncMode;
import de.pridatec.sdk.enums.ColorPatternType;
import de.pridatec.sdk.enums.ImageType;
import de.pridatec.sdk.enums.TriggerMode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataFormat;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.junit.Test;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class B16ImageReaderTest {

	/**
	 * Compares every pixel with B16Bytes.sample(i), row by row; getPixels returns ints, so pixel 7
	 * must read 35000 and not the signed -30536.
	 */
	private static void assertSamples(BufferedImage image, int width, int height) {
		assertEquals(width, image.getWidth());
		assertEquals(height, image.getHeight());
		int[] expected = new int[width * height];
		for (int i = 0; i < expected.length; i++) {
			expected[i] = B16Bytes.sample(i);
		}
		assertArrayEquals(expected, image.getRaster().getPixels(0, 0, width, height, (int[]) null));
	}

	@Test
	public void providerIsFoundByNameSuffixMimeTypeAndTag() throws Exception {
		assertTrue(ImageIO.getImageReadersByFormatName("b16").next() instanceof B16ImageReader);
		assertTrue(ImageIO.getImageReadersByFormatName("B16").next() instanceof B16ImageReader);
		assertTrue(ImageIO.getImageReadersBySuffix("b16").next() instanceof B16ImageReader);
		assertTrue(ImageIO.getImageReadersByMIMEType("image/x-b16").next() instanceof B16ImageReader);
		// Beyond lookup by name, suffix and MIME type, the tag probe alone must also select this
		// reader.
		assertTrue(B16Bytes.reader(B16Bytes.full(405, 2, 2)) instanceof B16ImageReader);

		ByteBuffer untagged = B16Bytes.full(405, 2, 2);
		// Spoils the first tag byte so the probe must fail.
		untagged.put(0, (byte) 'X');
		ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(untagged.array()));
		assertFalse(new B16ImageReaderSpi().canDecodeInput(iis));
		// The probe has to reset the stream, or a later reader would start mid-file.
		assertEquals("the probe leaves the stream where it was", 0, iis.getStreamPosition());
	}

	@Test
	public void readsFullHeaderFile() throws Exception {
		ByteBuffer b = B16Bytes.full(405, 4, 3);
		// The header's own size fields are not what a full header's image size comes from.
		b.putInt(0x0c, 9).putInt(0x10, 9);
		// Struct offset 0xc8 holds bitRes.
		b.putInt(STRUCT + 0xc8, 12);
		ImageReader reader = B16Bytes.reader(b);
		assertSamples(reader.read(0), 4, 3);
		// A second read of the same index must give the same samples, whatever position the first
		// read left behind.
		assertSamples(reader.read(0), 4, 3);
		assertEquals(12, ((PcoIIOMetadata) reader.getImageMetadata(0)).getBildStruct().bitRes);
	}

	@Test
	public void readsShortHeaderWithLookupValues() throws Exception {
		// Short 128-byte header with -1 at 0x14, where the next test writes 0.
		ByteBuffer b = B16Bytes.file(128, 4, 3, -1);
		// The assertions below show where each value lands: 7 at 0x1c becomes bwMin, 900 at 0x20
		// bwMax, 11 at 0x28 rMin, 3 at 0x40 colLut.
		b.putInt(0x18, 1).putInt(0x1c, 7).putInt(0x20, 900).putInt(0x28, 11).putInt(0x40, 3);
		b.putShort(0x44, (short) 0x5344);
		// Also read through ImageIO.read, not just through a reader set up by hand.
		assertSamples(ImageIO.read(new ByteArrayInputStream(b.array())), 4, 3);

		BildStruct s = B16Bytes.struct(b);
		assertTrue(s.isColor);
		assertTrue(s.isDouble);
		assertEquals(4, s.xRes);
		assertEquals(3, s.yRes);
		assertEquals(7, s.bwMin);
		assertEquals(900, s.bwMax);
		assertEquals(11, s.rMin);
		assertEquals(3, s.colLut);
		// The upgrade chain copies the first slot into the second and fills the later fields.
		assertEquals(7, s.bwMin2);
		assertEquals(900, s.bwMax2);
		assertEquals(3, s.colLut2);
		assertEquals(1.0, s.gammaLut, 0.0);
		assertEquals(16, s.bitRes);
		assertFalse(s.alignUpper);
		assertEquals(100.0, s.dSaturation, 0.0);
		assertEquals(5000, s.colorTemp);
		assertEquals(100, s.gamma);
		assertEquals(1.0, s.colorCoeff.a22, 0.0);
		assertEquals(-32768, s.sensorTemperature);
		assertEquals(B16Version.CURRENT, s.version);
	}

	@Test
	public void readsShortHeaderWithoutLookupValues() throws Exception {
		// Shortest header, 64 bytes, with 0 at 0x14.
		ByteBuffer b = B16Bytes.file(64, 4, 3, 0);
		// Without the lookup flag the values at 0x18 onwards are not taken.
		b.putInt(0x18, 1).putInt(0x1c, 7);
		assertSamples(ImageIO.read(new ByteArrayInputStream(b.array())), 4, 3);

		BildStruct s = B16Bytes.struct(b);
		assertFalse(s.isColor);
		assertFalse(s.isDouble);
		// Fixed defaults take the place of the values written above.
		assertEquals(0, s.bwMin);
		assertEquals(4095, s.bwMax);
		assertEquals(100, s.rMin);
		assertEquals(100, s.bMin2);
		assertEquals(4095, s.gMax2);
	}

	@Test
	public void upgradesOlderStructsByVersion() throws Exception {
		ByteBuffer b = B16Bytes.full(301, 4, 3);
		// At V301 the byte at 0xa0, the double 2.0 at 0xa4 and 12 at 0xc8 are kept, while the -40
		// at 0xe0 is dropped and the tint stays 0.
		b.put(STRUCT + 0xa0, (byte) 1).putDouble(STRUCT + 0xa4, 2.0).putInt(STRUCT + 0xc8, 12).putInt(STRUCT + 0xe0, -40);
		BildStruct s = B16Bytes.struct(b);
		assertEquals("kept from V300 on", 2.0, s.gammaLut, 0.0);
		assertEquals("kept from V301 on", 12, s.bitRes);
		assertFalse("12 bits before V302 are not aligned upper", s.alignUpper);
		assertEquals(100.0, s.dSaturation, 0.0);
		assertEquals(0, s.colorTint);

		b = B16Bytes.full(306, 4, 3);
		// Tint -41 is halved with integer division toward zero, giving -20; the compression value
		// 2 and the two flag bytes are ignored at V306.
		b.putInt(STRUCT + 0xdc, 3000).putInt(STRUCT + 0xe0, -41).putInt(STRUCT + 0x1b0, 2);
		b.put(STRUCT + 0x45, (byte) 1).put(STRUCT + 0x46, (byte) 1);
		s = B16Bytes.struct(b);
		assertEquals(3000, s.colorTemp);
		assertEquals("tint halved before V308", -20, s.colorTint);
		assertEquals("no compression before V307", 0, s.compression);
		assertFalse(s.thisIsT0);
		assertFalse(s.weHaveT0);

		b = B16Bytes.full(405, 4, 3);
		// At V405 the same offsets are taken unchanged.
		b.putInt(STRUCT + 0xe0, -40).put(STRUCT + 0x45, (byte) 1).put(STRUCT + 0x46, (byte) 1);
		s = B16Bytes.struct(b);
		assertEquals(-40, s.colorTint);
		assertTrue(s.thisIsT0);
		assertTrue(s.weHaveT0);
	}

	@Test
	public void oldOrUnknownVersionsTakeTheSizeFromTheHeader() throws Exception {
		// 100 is a listed but old version, 999 an unknown one; in both the struct's 9 x 9 gives
		// way to the header's 4 x 3, and the 12 bits fall back to 16.
		for (int version : new int[] { 100, 999 }) {
			ByteBuffer b = B16Bytes.full(version, 9, 9);
			b.putInt(0x0c, 4).putInt(0x10, 3).putInt(STRUCT + 0xc8, 12);
			ImageReader reader = B16Bytes.reader(b);
			assertSamples(reader.read(0), 4, 3);
			assertEquals(16, ((PcoIIOMetadata) reader.getImageMetadata(0)).getBildStruct().bitRes);
		}
	}

	@Test
	public void loadBildStructDecodesCountersAndClampsWrongValues() throws Exception {
		ByteBuffer b = B16Bytes.full(405, 4, 3);
		b.put(STRUCT + 0x1c, (byte) 'h').put(STRUCT + 0x1e, (byte) 'i');
		// The asserts show hex digits read as decimal digits: 0x1234 gives 1234, and 0x3456 with
		// 0x12 in front gives 123456.
		b.putInt(STRUCT + 0x140, 0x1234).putShort(STRUCT + 0x144, (short) 0x3456).put(STRUCT + 0x146, (byte) 0x12);
		BildStruct s = B16Bytes.struct(b);
		assertEquals("zero bytes of the text are dropped", "hi", s.text);
		assertEquals(1234, s.imageCounter);
		assertEquals(123456, s.imageTimeUs);

		// Every value written here lies outside its range; the asserts show what the reader puts
		// in its place, and that it then overwrites the text with a notice.
		b.putInt(STRUCT + 0xc4, 7).putInt(STRUCT + 0xc8, 17).putInt(STRUCT + 0xdc, 25000).putInt(STRUCT + 0xe8, 300);
		b.putDouble(STRUCT + 0xec, 30.0);
		b.put(STRUCT + 0x154, (byte) 40).put(STRUCT + 0x156, (byte) 101).put(STRUCT + 0x157, (byte) 101).put(STRUCT + 0x161, (byte) 101);
		s = B16Bytes.struct(b);
		assertEquals(ColorPatternType.RED, s.colorPatternType);
		assertEquals(16, s.bitRes);
		assertEquals(6500, s.colorTemp);
		assertEquals(100, s.gamma);
		assertEquals("a matrix summing over 20 becomes the identity", 1.0, s.colorCoeff.a11, 0.0);
		assertEquals(32, s.binningX);
		assertEquals(TriggerMode.AUTOTRIGGER, s.triggerMode);
		assertEquals(CameraSyncMode.SLAVE, s.cameraSyncMode);
		assertEquals(ImageType.RGB, s.imageType);
		assertEquals("SETTINGS ADAPTED DUE TO WRONG VALUES!", s.text);
	}

	@Test
	public void imageMetadataFollowsItsFormats() throws Exception {
		ByteBuffer b = B16Bytes.full(405, 4, 3);
		// Sets isColor, 14 significant bits and compression 1, and at 0x138 the flag that turns on
		// camera metadata, with -5 as sensor temperature.
		b.putInt(STRUCT + 0x70, 1).putInt(STRUCT + 0xc8, 14).putInt(STRUCT + 0x1b0, 1);
		b.putShort(STRUCT + 0x138, (short) 1).putShort(STRUCT + 0x14a, (short) -5);
		IIOMetadata metadata = B16Bytes.reader(b).getImageMetadata(0);
		assertTrue(metadata.getMetadataFormat("de_pridatec_metadata_1.0") instanceof PcoIIOMetadataFormat);

		IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree("de_pridatec_metadata_1.0");
		assertEquals(PcoIIOMetadataFormat.getInstance().getRootName(), root.getNodeName());
		assertFollowsFormat(root);
		assertEquals("TRUE", attribute(root, "IsColor", "value"));
		assertEquals("lossless", attribute(root, "CompressionTypeName", "value"));
		assertEquals("14", attribute(root, "SignificantBitsPerSample", "value"));
		assertEquals("405", attribute(root, "FormatVersion", "value"));
		Node camera = root.getElementsByTagName("CameraMetadata").item(0);
		// One child for each pair in PcoIIOMetadata's list; item 6 is its seventh entry.
		assertEquals(19, camera.getChildNodes().getLength());
		assertEquals("SensorTemperature", ((IIOMetadataNode) camera.getChildNodes().item(6)).getAttribute("keyword"));
		assertEquals("-5", ((IIOMetadataNode) camera.getChildNodes().item(6)).getAttribute("value"));

		IIOMetadataNode standard = (IIOMetadataNode) metadata.getAsTree("javax_imageio_1.0");
		assertEquals("GRAY", attribute(standard, "ColorSpaceType", "name"));
		assertEquals("14", ((IIOMetadataNode) standard.getElementsByTagName("SignificantBitsPerSample").item(0)).getAttribute("value"));

		// Clearing the flag must leave CameraMetadata present but empty.
		b.putShort(STRUCT + 0x138, (short) 0);
		root = (IIOMetadataNode) B16Bytes.reader(b).getImageMetadata(0).getAsTree("de_pridatec_metadata_1.0");
		assertEquals(0, root.getElementsByTagName("CameraMetadata").item(0).getChildNodes().getLength());
	}

	/** Each child is one that the format allows under its parent, with attributes and values it allows. */
	private static void assertFollowsFormat(Node node) {
		// Walks the tree recursively, checking child names against the parent's allowed children
		// and attributes against the element's allowed names; values are checked only where the
		// format declares an enumeration.
		IIOMetadataFormat format = PcoIIOMetadataFormat.getInstance();
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			String name = child.getNodeName();
			assertTrue(name, Arrays.asList(format.getChildNames(node.getNodeName())).contains(name));
			NamedNodeMap attributes = child.getAttributes();
			for (int i = 0; i < attributes.getLength(); i++) {
				String attribute = attributes.item(i).getNodeName();
				assertTrue(name + "@" + attribute, Arrays.asList(format.getAttributeNames(name)).contains(attribute));
				if (format.getAttributeValueType(name, attribute) == IIOMetadataFormat.VALUE_ENUMERATION) {
					assertTrue(attributes.item(i).getNodeValue(),
							Arrays.asList(format.getAttributeEnumerations(name, attribute)).contains(attributes.item(i).getNodeValue()));
				}
			}
			assertFollowsFormat(child);
		}
	}

	/**
	 * Takes the first element of that name anywhere below root, so one must exist.
	 */
	private static String attribute(IIOMetadataNode root, String element, String name) {
		return ((IIOMetadataNode) root.getElementsByTagName(element).item(0)).getAttribute(name);
	}
}
