/*
 * Presents one or more raw images as a single ImageInputStream that reads from one image at a
 * time. Images come either from a list of AbstractImageData, each opened as its own ImageIO stream
 * when selected, or from one external stream that stands for image 0. openSubstreamOnImage picks
 * the current substream and marks its start. After that, every read, seek and position call is
 * forwarded to it, and most of them throw IllegalStateException until a substream is open. Width,
 * height and compression describe the whole set but are taken from the first image only.
 */
package de.pridatec.imageio;

import de.pridatec.common.AbstractImageData;
import de.pridatec.common.ImageMetadata;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.stream.IIOByteBuffer;
import javax.imageio.stream.ImageInputStream;

/**
 * ImageInputStream for reading multiple images. The passed images must
 * have the same size.
 */
public class RawImageInputStream implements ImageInputStream {
	
	/**
	 * These three values are read once from the first list image, or given to the package-private
	 * constructor; later images are never compared against them.
	 */
	private boolean                  compressed;
	private int                      width;
	private int                      height;
	private List<? extends AbstractImageData> images;   // null if single input stream was used
	
	private ImageInputStream         externalIis;       // single iis passed in constructor - null if not used
	/**
	 * Target of every forwarding call; null until openSubstreamOnImage succeeds, and null again
	 * after close.
	 */
	private ImageInputStream         currentImageIis;
	/**
	 * Index of the open substream, or -1 when none is open; openSubstreamOnImage compares against
	 * it to choose between rewinding and opening a new stream.
	 */
	private int                      currentImageIndex = -1;
	/**
	 * Byte order set through setByteOrder, kept so that each list substream opened later gets it
	 * too; null means each substream keeps its own order.
	 */
	private ByteOrder                customGlobalByteOrder;
	
	/**
	 * Only stores the list and the first image's size and flag; no substream is opened, so callers
	 * must call openSubstreamOnImage before reading.
	 */
	public RawImageInputStream(List<? extends AbstractImageData> images) {
		if (images == null || images.size() == 0) {
			throw new IllegalArgumentException("parameter images can not be null or empty");
		}
		
		this.images = images;
		width = images.get(0).getWidth();
		height = images.get(0).getHeight();
		compressed = images.get(0).isCompressed();
	}

	/**
	 * Wraps the image in a one-element list and opens it at once; an IOException while opening is
	 * printed rather than thrown, which leaves no substream open.
	 */
	public RawImageInputStream(AbstractImageData image) {
		this(Arrays.asList(image));
		try {
			openSubstreamOnImage(0);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Single-stream mode: the given stream is image 0, getNumImages reports 1 and getMetadata
	 * returns null; an IOException from the initial open is only printed.
	 */
	RawImageInputStream(ImageInputStream externalIis, int width, int height, boolean compressed) {
		if (externalIis == null) {
			throw new IllegalArgumentException("externalIis can not be null");
		}
		this.width = width;
		this.height = height;
		this.compressed = compressed;
		this.externalIis = externalIis;
		try {
			openSubstreamOnImage(0);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Guard for the forwarding methods; it throws IllegalStateException, not IOException, when no
	 * substream is open.
	 */
	private void checkSubstreamOpened() throws IOException {
		if (currentImageIis == null) {
			throw new IllegalStateException("open a substream on a particular image first");
		}
	}
	
	@Override
	public int read() throws IOException {
		checkSubstreamOpened();
		return currentImageIis.read();
	}
	
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		checkSubstreamOpened();
		return currentImageIis.read(b, off, len);
	}
	
	
	public boolean isCompressed() {
		return compressed;
	}
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}
	
	public int getNumImages() {
		if (externalIis != null) {
			return 1;
		} else {
			return images.size();
		}
	}
	
	/**
	 * The valid range is just 0 in single-stream mode and 0 to size-1 for a list; with three
	 * images, index 3 throws IndexOutOfBoundsException.
	 */
	private void checkIndex(int imageIndex) {
		int maxIndex = -1;
		if (externalIis != null) {
			maxIndex = 0;
		} else {
			maxIndex = images.size() - 1;
		}
		
		if (imageIndex < 0 || imageIndex > maxIndex) {
			throw new IndexOutOfBoundsException("imageIndex out of bounds!");
		}
	}
	
	/**
	 * Metadata comes only from list images; in single-stream mode null is returned before the
	 * index is checked, so any index yields null there.
	 */
	public ImageMetadata getMetadata(int imageIndex) {
		if (externalIis != null) {
			return null;
		}
		checkIndex(imageIndex);
		
		AbstractImageData aid = images.get(imageIndex);
		return aid.getMetadata();
	}
	
	/**
	 * Selects the substream for an image and leaves a mark at its start, so that opening the same
	 * index again rewinds instead of reopening.
	 */
	public void openSubstreamOnImage(int index) throws IOException {
		checkIndex(index);
		
		// Reopening the current index keeps the same stream: reset returns to the most recent
		// mark, which is the opening position if no other mark is pending, and mark sets it again.
		// Example: open(1) marks at 0, 500 bytes are read, open(1) again seeks back to 0.
		if (currentImageIndex == index) {
			currentImageIis.reset();
			currentImageIis.mark();
			return;
		}
		
		// The external stream is reused as it is and marked at its present position, which is not
		// necessarily 0.
		if (externalIis != null) {
			currentImageIis = externalIis;
			currentImageIis.mark();
			currentImageIndex = index;
			return;
		}

		// Only one list substream is open at a time. close also clears the index, so nothing is
		// current until the new substream is open.
		if (currentImageIis != null) {
			close();
		}
		
		// Each list image gets a fresh ImageIO stream over its InputStream, so the stored byte
		// order has to be applied again here.
		AbstractImageData aid = images.get(index);
		InputStream is = aid.getInputStream();
		currentImageIis = ImageIO.createImageInputStream(is);
		if (customGlobalByteOrder != null) {
			currentImageIis.setByteOrder(customGlobalByteOrder);
		}
		currentImageIis.mark();
		currentImageIndex = index;
	}
	
	/**
	 * Stores the order for substreams opened later and also applies it to the current one, if any.
	 */
	@Override
	public void setByteOrder(ByteOrder byteOrder) {
		customGlobalByteOrder = byteOrder;
		if (currentImageIis != null) {
			currentImageIis.setByteOrder(byteOrder);
		}
	}
	
	/**
	 * Prefers the stored order; without one it reports the current substream's order, and with no
	 * substream it prints a warning and returns null instead of throwing.
	 */
	@Override
	public ByteOrder getByteOrder() {
		if (customGlobalByteOrder != null) {
			return customGlobalByteOrder;
		} else if (currentImageIis == null) {
			System.err.println("illegal object state - open substream on a particular image first");
			return null;
		} else {
			return currentImageIis.getByteOrder();
		}
	}
	
	@Override
	public int read(byte[] b) throws IOException {
		checkSubstreamOpened();
		return currentImageIis.read(b);
	}
	
	@Override
	public void readBytes(IIOByteBuffer buf, int len) throws IOException {
		checkSubstreamOpened();
		currentImageIis.readBytes(buf, len);
	}
	
	@Override
	public boolean readBoolean() throws IOException {
		checkSubstreamOpened();
		return currentImageIis.readBoolean();
	}
	
	@Override
	public byte readByte() throws IOException {
		checkSubstreamOpened();
		return currentImageIis.readByte();
	}
	
	@Override
	public int readUnsignedByte() throws IOException {
		checkSubstreamOpened();
		return currentImageIis.readUnsignedByte();
	}
	
	@Override
	public short readShort() throws IOException {
		checkSubstreamOpened();
		return currentImageIis.readShort();
	}
	
	@Override
	public int readUnsignedShort() throws IOException {
		checkSubstreamOpened();
		return currentImageIis.readUnsignedShort();
	}
	
	@Override
	public char readChar() throws IOException {
		checkSubstreamOpened();
		return currentImageIis.readChar();
	}
	
	@Override
	public int readInt() throws IOException {
		checkSubstreamOpened();
		return currentImageIis.readInt();
	}
	
	@Override
	public long readUnsignedInt() throws IOException {
		checkSubstreamOpened();
		return currentImageIis.readUnsignedInt();
	}
	
	@Override
	public long readLong() throws IOException {
		checkSubstreamOpened();
		return currentImageIis.readLong();
	}
	
	@Override
	public float readFloat() throws IOException {
		checkSubstreamOpened();
		return currentImageIis.readFloat();
	}
	
	@Override
	public double readDouble() throws IOException {
		checkSubstreamOpened();
		return currentImageIis.readDouble();
	}
	
	@Override
	public String readLine() throws IOException {
		checkSubstreamOpened();
		return currentImageIis.readLine();
	}
	
	@Override
	public String readUTF() throws IOException {
		checkSubstreamOpened();
		return currentImageIis.readUTF();
	}
	
	@Override
	public void readFully(byte[] b, int off, int len) throws IOException {
		checkSubstreamOpened();
		currentImageIis.readFully(b, off, len);
	}
	
	@Override
	public void readFully(byte[] b) throws IOException {
		checkSubstreamOpened();
		currentImageIis.readFully(b);
	}
	
	@Override
	public void readFully(short[] s, int off, int len) throws IOException {
		checkSubstreamOpened();
		currentImageIis.readFully(s, off, len);
	}
	
	@Override
	public void readFully(char[] c, int off, int len) throws IOException {
		checkSubstreamOpened();
		currentImageIis.readFully(c, off, len);
	}
	
	@Override
	public void readFully(int[] i, int off, int len) throws IOException {
		checkSubstreamOpened();
		currentImageIis.readFully(i, off, len);
	}
	
	@Override
	public void readFully(long[] l, int off, int len) throws IOException {
		checkSubstreamOpened();
		currentImageIis.readFully(l, off, len);
	}
	
	@Override
	public void readFully(float[] f, int off, int len) throws IOException {
		checkSubstreamOpened();
		currentImageIis.readFully(f, off, len);
	}
	
	@Override
	public void readFully(double[] d, int off, int len) throws IOException {
		checkSubstreamOpened();
		currentImageIis.readFully(d, off, len);
	}
	
	@Override
	public long getStreamPosition() throws IOException {
		checkSubstreamOpened();
		return currentImageIis.getStreamPosition();
	}
	
	@Override
	public int getBitOffset() throws IOException {
		checkSubstreamOpened();
		return currentImageIis.getBitOffset();
	}
	
	@Override
	public void setBitOffset(int bitOffset) throws IOException {
		checkSubstreamOpened();
		currentImageIis.setBitOffset(bitOffset);
	}
	
	@Override
	public int readBit() throws IOException {
		checkSubstreamOpened();
		return currentImageIis.readBit();
	}
	
	@Override
	public long readBits(int numBits) throws IOException {
		checkSubstreamOpened();
		return currentImageIis.readBits(numBits);
	}
	
	@Override
	public long length() throws IOException {
		checkSubstreamOpened();
		return currentImageIis.length();
	}
	
	@Override
	public int skipBytes(int n) throws IOException {
		checkSubstreamOpened();
		return currentImageIis.skipBytes(n);
	}
	
	@Override
	public long skipBytes(long n) throws IOException {
		checkSubstreamOpened();
		return currentImageIis.skipBytes(n);
	}
	
	@Override
	public void seek(long pos) throws IOException {
		checkSubstreamOpened();
		currentImageIis.seek(pos);
	}
	
	/**
	 * Unlike the read methods, this method and the flushed-position and cache queries below only
	 * print a warning when no substream is open, returning nothing, -1 or false.
	 */
	@Override
	public void mark() {
		if (currentImageIis == null) {
			System.err.println("illegal object state - open substream on a particular image first");
		} else {
			currentImageIis.mark();
		}
	}
	
	@Override
	public void reset() throws IOException {
		checkSubstreamOpened();
		currentImageIis.reset();
	}
	
	@Override
	public void flushBefore(long pos) throws IOException {
		checkSubstreamOpened();
		currentImageIis.flushBefore(pos);
	}
	
	@Override
	public void flush() throws IOException {
		checkSubstreamOpened();
		currentImageIis.flush();
	}
	
	@Override
	public long getFlushedPosition() {
		if (currentImageIis == null) {
			System.err.println("illegal object state - open substream on a particular image first");
		} else {
			return currentImageIis.getFlushedPosition();
		}
		return -1;
	}
	
	@Override
	public boolean isCached() {
		if (currentImageIis == null) {
			System.err.println("illegal object state - open substream on a particular image first");
		} else {
			return currentImageIis.isCached();
		}
		return false;
	}
	
	@Override
	public boolean isCachedMemory() {
		if (currentImageIis == null) {
			System.err.println("illegal object state - open substream on a particular image first");
		} else {
			return currentImageIis.isCachedMemory();
		}
		return false;
	}
	
	@Override
	public boolean isCachedFile() {
		if (currentImageIis == null) {
			System.err.println("illegal object state - open substream on a particular image first");
		} else {
			return currentImageIis.isCachedFile();
		}
		return false;
	}
	
	/**
	 * Closes only the current substream and clears the index, so a later openSubstreamOnImage
	 * opens that image afresh; with nothing open it throws IllegalStateException. In single-stream
	 * mode this closes the external stream itself.
	 */
	@Override
	public void close() throws IOException {
		checkSubstreamOpened();
		currentImageIis.close();
		currentImageIis = null;
		currentImageIndex = -1;
	}
}
