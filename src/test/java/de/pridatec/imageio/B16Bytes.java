package de.pridatec.imageio;

import de.pridatec.sdk.BildStruct;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Builds B16 files in memory, little-endian as the format is, and opens them the way Image I/O
 * does.
 */
final class B16Bytes {

	/** Header size of the full-header files built here, the same the writer writes. */
	static final int FULL = 1024;
	/** Where the struct starts in a full header. */
	static final int STRUCT = 128;

	private B16Bytes() {
	}

	/** The sample that pixel i of a file built here holds; over 32767 from i = 7 on. */
	static int sample(int i) {
		return i * 5000;
	}

	/** Tag, file size, header size, width, height and the int at 0x14, then the samples. */
	static ByteBuffer file(int headerSize, int width, int height, int at0x14) {
		ByteBuffer b = ByteBuffer.allocate(headerSize + width * height * 2).order(ByteOrder.LITTLE_ENDIAN);
		b.put(new byte[] { 'P', 'C', 'O', '-' }).putInt(b.capacity()).putInt(headerSize).putInt(width).putInt(height).putInt(at0x14);
		for (int i = 0; i < width * height; i++) {
			b.putShort(headerSize + 2 * i, (short) sample(i));
		}
		return b;
	}

	/** A full-header file whose struct is of that version and holds the size. */
	static ByteBuffer full(int version, int width, int height) {
		ByteBuffer b = file(FULL, width, height, 1);
		b.putInt(STRUCT + 0x14, width).putInt(STRUCT + 0x18, height).putInt(STRUCT + 0x74, version);
		return b;
	}

	/** The reader that Image I/O finds for the bytes, with the bytes as its input. */
	static ImageReader reader(ByteBuffer b) throws IOException {
		ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(b.array()));
		ImageReader reader = ImageIO.getImageReaders(iis).next();
		reader.setInput(iis);
		return reader;
	}

	/** The struct that the reader found Image I/O gives for the bytes. */
	static BildStruct struct(ByteBuffer b) throws IOException {
		return ((PcoIIOMetadata) reader(b).getImageMetadata(0)).getBildStruct();
	}
}
