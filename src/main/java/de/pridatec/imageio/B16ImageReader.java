/*
 * Decodes single-image B16 streams through the javax.imageio reader interface. setInput accepts
 * only an ImageInputStream and switches it to little-endian. getWidth, getHeight, getImageTypes,
 * getImageMetadata and read each first call readHeader, which parses the header once per input,
 * caches the result in metadata and sets gotHeader until the next setInput. readHeader chooses a
 * layout by header size: 256 bytes or more loads the full structure at offset 0x80 through
 * loadBildStruct, while smaller headers use a few fields from the fixed prefix; both paths then
 * get version-based defaults and range checks. read seeks to headerSize and passes the pixel
 * bytes, sized from the metadata, to a RawImageReader.
 */
package de.pridatec.imageio;

import de.pridatec.sdk.BildStruct;
import de.pridatec.sdk.SRGBColorCorrectionCoefficients;
import de.pridatec.sdk.Systemtime;
import de.pridatec.sdk.enums.B16Version;
import de.pridatec.sdk.enums.CameraSubtype;
import de.pridatec.sdk.enums.CameraSyncMode;
import de.pridatec.sdk.enums.CameraType;
import de.pridatec.sdk.enums.ColorPatternType;
import de.pridatec.sdk.enums.ImageTimeStatus;
import de.pridatec.sdk.enums.ImageType;
import de.pridatec.sdk.enums.SyncStatus;
import de.pridatec.sdk.enums.Timebase;
import de.pridatec.sdk.enums.TimestampPosition;
import de.pridatec.sdk.enums.TriggerMode;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.IIOException;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

/**
 * ImageReader implementation for PCO B16 Image File Format.
 */
public class B16ImageReader extends ImageReader {

    /**
     * The same stream that was given to super.setInput, kept with its own type; null while no
     * input is set.
     */
    private ImageInputStream input;
    /**
     * Created once in the constructor and reused: each read gives it a new RawImageInputStream
     * over the current input.
     */
    private RawImageReader delegate;

    /**
     * Built by readHeader from the finished BildStruct; getWidth, getHeight, getImageMetadata and
     * read all take their values from it.
     */
    private PcoIIOMetadata metadata;

    /**
     * Caches the parse: it becomes true only once readHeader has passed its dimension checks, and
     * every setInput clears it so that a new stream is parsed again.
     */
    private boolean gotHeader = false;

    /**
     * Absolute stream offset where the pixel data begins, read from header offset 0x08; readHeader
     * and read both seek here.
     */
    private int headerSize;

    /**
     * Builds its own provider instance for the superclass instead of taking one as a parameter.
     */
    public B16ImageReader() {
        super(new B16ImageReaderSpi());

        this.delegate = new RawImageReader();
    }

    @Override
    public void setInput(Object input, boolean seekForwardOnly, boolean ignoreMetadata) {
        // The superclass records the input and flags such as seekForwardOnly, which getNumImages
        // reads.
        super.setInput(input, seekForwardOnly, ignoreMetadata);
        if (input == null) {
            this.input = null;
            this.gotHeader = false;
        } else {
            if (input instanceof ImageInputStream) {
                this.input = (ImageInputStream) input;
                this.gotHeader = false;
                // Every multi-byte value in readHeader and loadBildStruct is read little-endian
                // because of this setting; the setting changes the caller's stream object itself.
                this.input.setByteOrder(ByteOrder.LITTLE_ENDIAN);
            } else {
                throw new IllegalArgumentException("input not an ImageInputStream!");
            }
        }
    }

    /**
     * A B16 stream holds one image, so the count is the constant 1 and the stream is not touched;
     * the seekForwardOnly check follows the ImageReader contract for allowSearch.
     */
    @Override
    public int getNumImages(boolean allowSearch) {
        if (this.input == null) {
            throw new IllegalStateException("No input source set!");
        }
        if (this.seekForwardOnly && allowSearch) {
            throw new IllegalStateException("seekForwardOnly and allowSearch can't both be true!");
        }
        return 1;
    }

    /**
     * Only index 0 exists, which matches getNumImages.
     */
    private void checkIndex(int imageIndex) {
        if (imageIndex != 0) {
            throw new IndexOutOfBoundsException("input not an ImageInputStream!");
        }
    }

    @Override
    public int getWidth(int imageIndex) throws IOException {
        checkIndex(imageIndex);
        readHeader();
        return metadata.getWidth();
    }

    @Override
    public int getHeight(int imageIndex) throws IOException {
        checkIndex(imageIndex);
        readHeader();
        return metadata.getHeight();
    }

    /**
     * Offers exactly one type, 16-bit unsigned grayscale in a USHORT buffer, whatever the header
     * says about color or bit resolution; readHeader still runs, so a broken header fails here as
     * well.
     */
    @Override
    public Iterator<ImageTypeSpecifier> getImageTypes(int imageIndex) throws IOException {

        checkIndex(imageIndex);
        readHeader();

        ImageTypeSpecifier imageType = ImageTypeSpecifier.createGrayscale(16, DataBuffer.TYPE_USHORT, false);

        List l = new ArrayList();
        l.add(imageType);
        return l.iterator();
    }

    /**
     * No stream-level metadata; the provider declares no stream metadata format either.
     */
    @Override
    public IIOMetadata getStreamMetadata() throws IOException {
        return null;
    }

    /**
     * Returns the cached object itself, so calls for the same input all return the same instance.
     */
    @Override
    public IIOMetadata getImageMetadata(int imageIndex) throws IOException {
        checkIndex(imageIndex);
        readHeader();
        return metadata;
    }

    /**
     * Parses the header once per input. Offsets in the inline comments are relative to where the
     * stream stood at the first mark. ImageInputStream marks form a stack, so each reset returns
     * to the most recently pushed mark and pops it.
     */
    private void readHeader() throws IOException {
        if (gotHeader)
            return;
        if (input == null)
            throw new IllegalStateException("Input source not set!");

        // read header (except BildStruct) and decide about the version!
        input.mark();
        // 0000: TAG
        input.skipBytes(4);
        // 0004: not used
        input.readInt();
        // 0008: HeaderSize
        headerSize = input.readInt();
        // 000c: X_Res (wichtig für ältere Versionen)
        int width = input.readInt();
        // X_Res einfach vorlesen
        input.mark();
        // A second mark at 0x10. The reset after the lookup read pops one of them, which leaves
        // this one so that the short-header branch can reset to 0x10 again. The long-header branch
        // instead resets twice to pop back to the start.
        input.mark();
        // 0010: Y_Res (wichtig für ältere Versionen)
        int height = input.readInt();
        // 0014: weiter mit den Farbversionen
        // A value of -1 at 0014 tells the short header that lookup values follow.
        boolean lookup = input.readInt() == -1;
        // *** Nun zum Unterschied...
        input.reset();
        // 0044: ...bestimmte es beim Delphi-Programm (also V1XX Vers. die
        // Verdoppelung
        input.skipBytes(52);
        // After the reset and the 52-byte skip the stream is at 0x44. Only this exact value sets
        // doubleShutter, and only short headers use it.
        boolean doubleShutter = input.readInt() == 0x5344;

        // Assigned exactly once in each branch below.
        final BildStruct bildStruct;
        // current  BildStruct is 256 bytes and will be detected by size
        if (headerSize >= 256) {
            // back to start
            input.reset();
            // The first reset pops the 0x10 mark and this one pops the start mark, so the 128-byte
            // skip lands on the structure at 0x80.
            input.reset();
            // skip header
            input.skipBytes(128);
            // load bild struct
            bildStruct = B16ImageReader.loadBildStruct(input);
        } else {
            // Short header: the structure is built from the prefix fields already read, plus the
            // lookup values from 0x18 to 0x40 when they are present.
            bildStruct = new BildStruct();
            // back to 0010
            input.reset();
            // start loading values independant from version
            bildStruct.xRes = width;
            bildStruct.yRes = height;
            // 0010
            if (headerSize >= 128 && lookup) {
                // ...skip those bytes (0010 to 0017 was uninteresting)
                input.skipBytes(8);
                // 0018
                // Only exactly 1 marks color.
                bildStruct.isColor = input.readInt() == 1;
                // 001c
                bildStruct.bwMin = input.readInt();
                // 0020
                bildStruct.bwMax = input.readInt();
                // 0024
                bildStruct.bwLut = input.readInt();
                // 0028
                bildStruct.rMin = input.readInt();
                // 002C
                bildStruct.rMax = input.readInt();
                // 0030
                bildStruct.gMin = input.readInt();
                // 0034
                bildStruct.gMax = input.readInt();
                // 0038
                bildStruct.bMin = input.readInt();
                // 003C
                bildStruct.bMax = input.readInt();
                // 0040
                bildStruct.colLut = input.readInt();
            } else {
                // No Lookup values so use some reasonable default values
                bildStruct.isColor = false;
                // Used when the header is shorter than 128 bytes or 0x14 did not hold -1: every
                // maximum is 4095, the red and blue minima are 100, and the other minima are 0.
                bildStruct.bwMin = 0;
                bildStruct.bwMax = 4095;
                bildStruct.bwLut = 0;
                bildStruct.rMin = 100;
                bildStruct.rMax = 4095;
                bildStruct.gMin = 0;
                bildStruct.gMax = 4095;
                bildStruct.bMin = 100;
                bildStruct.bMax = 4095;
                bildStruct.colLut = 0;
            }
            // If the old or new type will be decided later
            bildStruct.isDouble = doubleShutter;
            // And of course, this is invalid
            bildStruct.version = B16Version.UNDEFINED;
        }
        // A version above CURRENT, or at or below V100, zeroes the resolution. The fallback after
        // the upgrade blocks then uses the prefix width and height, 16 bits and no upper
        // alignment.
        if ((bildStruct.version.getValue() > B16Version.CURRENT.getValue()) || (bildStruct.version.getValue() <= B16Version.V100.getValue())) {
            // On unsupported or too old (compat mode) version make sure to skip correct cropping
            bildStruct.xRes = 0;
            bildStruct.yRes = 0;
        }
        // The version checks below are separate ifs, not else-if, so a file passes through every
        // block whose threshold lies above its version. Each block fills fields its version lacks;
        // here the second lookup set copies the first and alignUpper is cleared.
        if (bildStruct.version.getValue() < B16Version.V200.getValue()) {
            bildStruct.bwMin2 = bildStruct.bwMin;
            bildStruct.bwMax2 = bildStruct.bwMax;
            bildStruct.bwLut2 = bildStruct.bwLut;
            bildStruct.rMin2 = bildStruct.rMin;
            bildStruct.rMax2 = bildStruct.rMax;
            bildStruct.gMin2 = bildStruct.gMin;
            bildStruct.gMax2 = bildStruct.gMax;
            bildStruct.bMin2 = bildStruct.bMin;
            bildStruct.bMax2 = bildStruct.bMax;
            bildStruct.colLut2 = bildStruct.colLut;
            bildStruct.alignUpper = false;
        }
        if (bildStruct.version.getValue() < B16Version.V300.getValue()) {
            // Files before V300 carry no gamma lookup values, so all four are set to 1.0.
            bildStruct.gammaLut = 1.0;
            bildStruct.gammaLutC = 1.0;
            bildStruct.gammaLut2 = 1.0;
            bildStruct.gammaLutC2 = 1.0;
        }
        if (bildStruct.version.getValue() < B16Version.V301.getValue()) {
            // Files before V301 store no bit resolution, so 14 is assumed.
            bildStruct.bitRes = 14;
        }
        if (bildStruct.version.getValue() < B16Version.V302.getValue()) {
            bildStruct.dSaturation = 100.0;
            // If the version is below V301, bitRes is already 14 by this point, so this reset of
            // alignUpper only affects files at or above V301 and below V302 that store 12.
            if (bildStruct.bitRes == 12)
                bildStruct.alignUpper = false;
        }
        if (bildStruct.version.getValue() < B16Version.V304.getValue()) {
            bildStruct.iSaturation = 0;
            bildStruct.vibrance = 0;
            bildStruct.colorTemp = 5000;
            bildStruct.colorTint = 0;
            bildStruct.contrast = 0;
            bildStruct.gamma = 100;
        }
        if (bildStruct.version.getValue() < B16Version.V305.getValue()) {
            // Identity coefficients, the same values the plausibility check below falls back to.
            SRGBColorCorrectionCoefficients ccc = new SRGBColorCorrectionCoefficients();
            ccc.a11 = 1.0;
            ccc.a12 = 0.0;
            ccc.a13 = 0.0;
            ccc.a21 = 0.0;
            ccc.a22 = 1.0;
            ccc.a23 = 0.0;
            ccc.a31 = 0.0;
            ccc.a32 = 0.0;
            ccc.a33 = 1.0;
            bildStruct.colorCoeff = ccc;
        }
        // Files before V306 lack the camera and timing fields: counters, times, factors and the
        // serial number become 0, and the temperature becomes -32768.
        if (bildStruct.version.getValue() < B16Version.V306.getValue()) {
            bildStruct.timestampPosition = TimestampPosition.NONE;
            bildStruct.hasMetaData = false;
            bildStruct.sensorConvFactor = 0;
            bildStruct.cameraType = CameraType.UNDEFINED;
            bildStruct.darkOffset = 0;
            bildStruct.imageCounter = 0;
            bildStruct.imageTimeUs = 0;
            bildStruct.imageTimeStatus = ImageTimeStatus.INTERNAL_OSC;
            bildStruct.exposureTimebase = Timebase.NS;
            bildStruct.sensorTemperature = -32768;
            bildStruct.exposureTime = 0;
            bildStruct.framerateMilliHz = 0;
            bildStruct.binningX = 0;
            bildStruct.binningY = 0;
            bildStruct.triggerMode = TriggerMode.AUTOTRIGGER;
            bildStruct.cameraSyncMode = CameraSyncMode.STANDALONE;
            bildStruct.sensorReadoutFrequency = 0;
            bildStruct.cameraSerialNo = 0;
        }
        if (bildStruct.version.getValue() < B16Version.V307.getValue()) {
            bildStruct.compression = 0;
            bildStruct.compressionVersion = 0;
            bildStruct.predictorStart = 0;
            bildStruct.randomStart = 0;
            bildStruct.randomIndex = 0;
        }
        // Before V308 a negative tint is halved with integer division, which truncates toward
        // zero: -7 becomes -3 and -20 becomes -10. Positive tints are kept.
        if (bildStruct.version.getValue() < B16Version.V308.getValue()) {
            if (bildStruct.colorTint < 0)
                bildStruct.colorTint = bildStruct.colorTint / 2;
        }
        // Applies to every version, whether the value was loaded or defaulted: anything outside
        // 1000..20000, such as 0 from a zeroed field, becomes 6500.
        if (bildStruct.colorTemp < 1000 || bildStruct.colorTemp > 20000)
            bildStruct.colorTemp = 6500;
        {
            // The sum of the nine coefficients must be above 0 and at most 20; otherwise the
            // matrix is reset to identity, whose sum is 3. An all-zero matrix sums to 0 and is
            // reset. ccc refers to the same object as bildStruct.colorCoeff, so the reset changes
            // the struct directly.
            double checkCol = 0.0;
            SRGBColorCorrectionCoefficients ccc = bildStruct.colorCoeff;
            checkCol += ccc.a11;
            checkCol += ccc.a12;
            checkCol += ccc.a13;
            checkCol += ccc.a21;
            checkCol += ccc.a22;
            checkCol += ccc.a23;
            checkCol += ccc.a31;
            checkCol += ccc.a32;
            checkCol += ccc.a33;
            if (checkCol <= 0.0 || checkCol > 20.0) {
                ccc.a11 = 1.0;
                ccc.a12 = 0.0;
                ccc.a13 = 0.0;
                ccc.a21 = 0.0;
                ccc.a22 = 1.0;
                ccc.a23 = 0.0;
                ccc.a31 = 0.0;
                ccc.a32 = 0.0;
                ccc.a33 = 1.0;
            }
        }
        // Gamma outside 40..250 falls back to 100, the same value the V304 defaults use.
        if (bildStruct.gamma < 40 || bildStruct.gamma > 250)
            bildStruct.gamma = 100;

        // The T0 flags and difference did not exist before V402 and V405, so they are cleared for
        // older files.
        if (bildStruct.version.getValue() < B16Version.V402.getValue()) {
            bildStruct.thisIsT0 = false;
        }
        if (bildStruct.version.getValue() < B16Version.V405.getValue()) {
            bildStruct.weHaveT0 = false;
            bildStruct.diffToT0 = 0;
        }
        // Once all upgrades have run the struct is marked CURRENT, so the metadata never reports
        // the file's own version.
        bildStruct.version = B16Version.CURRENT;
        
        // A zero dimension, whether zeroed above or stored as zero, is replaced by the prefix
        // values from 0x0C and 0x10.
        if ((bildStruct.xRes == 0) || (bildStruct.yRes == 0)) {
            bildStruct.xRes = width;
            bildStruct.yRes = height;

            // explicitly set to 16 for bits per pixel and not aligned to higher bits.
            bildStruct.bitRes = 16;
            bildStruct.alignUpper = false;
        }
        // The product is computed in long so it cannot wrap: 65536 x 65536 is 4294967296, which is
        // above Integer.MAX_VALUE and is rejected, while int arithmetic would give 0.
        if (bildStruct.xRes <= 0 || bildStruct.yRes <= 0
                || (long) bildStruct.xRes * (long) bildStruct.yRes > Integer.MAX_VALUE) {
            throw new IIOException("Invalid image dimensions: " + bildStruct.xRes + " x " + bildStruct.yRes);
        }
        // Set only after the checks pass, so a header that throws is not cached.
        this.gotHeader = true;
        // An absolute seek that does not depend on the marks left on the stack, so the stream ends
        // up at the pixel data.
        input.seek(headerSize);
        this.metadata = new PcoIIOMetadata(bildStruct);
    }

    /**
     * Every call builds a new wrapper, so repeated reads of index 0 all decode from the start of
     * the pixel data.
     */
    @Override
    public BufferedImage read(int imageIndex, ImageReadParam param) throws IOException {
        checkIndex(imageIndex);
        readHeader();
        // The header is cached, so each read goes back to the pixel data itself. The wrapper
        // starts at the stream's current position.
        input.seek(headerSize);
        // Width and height come from the checked metadata, so both are positive and their product
        // fits in an int.
        RawImageInputStream delegateInput = new RawImageInputStream(input, metadata.getWidth(), metadata.getHeight(), false);
        this.delegate.setInput(delegateInput);
        // imageIndex has already been checked to be 0 and is passed to the delegate unchanged.
        return this.delegate.read(imageIndex);
    }

    /**
     * Reads the structure field by field, in a fixed order, starting at the stream's current
     * position; the offsets in the comments are relative to that start, and readHeader calls it at
     * file offset 0x80. Out-of-range values in several fields are replaced, and each replacement
     * is recorded in changed.
     */
    public static BildStruct loadBildStruct(final ImageInputStream stream) throws IOException {
        // Set whenever a value is replaced; at the end it causes text to be overwritten with a
        // notice.
        boolean changed = false;

        final BildStruct bildStruct = new BildStruct();

        // 0000 This is the BildStruct part

        {
            final Systemtime time = new Systemtime();
            // ordinals doesn't matter for load and store as all 16 bit
            // 0000
            time.year = stream.readUnsignedShort();
            // 0002
            time.month = stream.readUnsignedShort();
            // 0004
            time.dayOfWeek = stream.readUnsignedShort();
            // 0006
            time.day = stream.readUnsignedShort();
            // 0008
            time.hour = stream.readUnsignedShort();
            // 000A
            time.minute = stream.readUnsignedShort();
            // 000C
            time.second = stream.readUnsignedShort();
            // 000E
            time.milliseconds = stream.readUnsignedShort();
            bildStruct.time = time;
        }
        // 0010
        bildStruct.ticks = stream.readInt();
        // 0014
        bildStruct.xRes = stream.readInt();
        // 0018
        bildStruct.yRes = stream.readInt();
        // 001c
        StringBuilder s = new StringBuilder();
        // The 40-byte text field is always read in full. Zero bytes are dropped wherever they
        // occur instead of ending the text, and every other byte becomes the char with the same
        // code, 1..255.
        for (int i = 0; i < 40; ++i) {
            int nextUByte = stream.readUnsignedByte();
            if (nextUByte != 0) {
                s.append((char) nextUByte);
            }
        }
        bildStruct.text = s.toString();
        // 0044
        bildStruct.isDouble = stream.readBoolean();
        // 0045
        bildStruct.thisIsT0 = stream.readBoolean();
        // 0046
        bildStruct.weHaveT0 = stream.readBoolean();
        // 0047
        stream.readByte();
        // 0048
        bildStruct.bwMin = stream.readInt();
        // 004c
        bildStruct.bwMax = stream.readInt();
        // 0050
        bildStruct.bwLut = stream.readInt();
        // 0054
        bildStruct.rMin = stream.readInt();
        // 0058
        bildStruct.rMax = stream.readInt();
        // 005c
        bildStruct.gMin = stream.readInt();
        // 0060
        bildStruct.gMax = stream.readInt();
        // 0064
        bildStruct.bMin = stream.readInt();
        // 0068
        bildStruct.bMax = stream.readInt();
        // 006c
        bildStruct.colLut = stream.readInt();
        // 0070
        // Only exactly 1 marks a color image.
        bildStruct.isColor = stream.readInt() == 1;
        // 0074
        bildStruct.version = B16Version.valueOf(stream.readInt());
        // 0078
        bildStruct.bwMin2 = stream.readInt();
        // 007c
        bildStruct.bwMax2 = stream.readInt();
        // 0080
        bildStruct.bwLut2 = stream.readInt();
        // 0084
        bildStruct.rMin2 = stream.readInt();
        // 0088
        bildStruct.rMax2 = stream.readInt();
        // 008c
        bildStruct.gMin2 = stream.readInt();
        // 0090
        bildStruct.gMax2 = stream.readInt();
        // 0094
        bildStruct.bMin2 = stream.readInt();
        // 0098
        bildStruct.bMax2 = stream.readInt();
        // 009c
        bildStruct.colLut2 = stream.readInt();
        // 00a0
        bildStruct.alignUpper = stream.readBoolean();
        // 00a1
        stream.skipBytes(3);
        // 00a4
        bildStruct.gammaLut = stream.readDouble();
        // 00ac
        bildStruct.gammaLutC = stream.readDouble();
        // 00b4
        bildStruct.gammaLut2 = stream.readDouble();
        // 00bc
        bildStruct.gammaLutC2 = stream.readDouble();
        // 00c4
        final int testColorPatternType = stream.readInt();
        // Only raw values 0..3 are mapped, by declaration position in ColorPatternType; any other
        // value becomes RED and marks the struct as changed.
        if ((testColorPatternType >= 0) && (testColorPatternType <= 3)) {
            bildStruct.colorPatternType = ColorPatternType.values()[testColorPatternType];
        } else {
            bildStruct.colorPatternType = ColorPatternType.RED;
            changed = true;
        }
        // 00c8
        bildStruct.bitRes = stream.readInt();
        // A bitRes outside 0..16 becomes 16.
        if ((bildStruct.bitRes < 0) || (bildStruct.bitRes > 16)) {
            bildStruct.bitRes = 16;
            changed = true;
        }
        // 00cc
        bildStruct.dSaturation = stream.readDouble();
        // 00d4
        bildStruct.iSaturation = stream.readInt();
        // 00d8
        bildStruct.vibrance = stream.readInt();
        // 00dc
        bildStruct.colorTemp = stream.readInt();
        // 00e0
        bildStruct.colorTint = stream.readInt();
        // 00e4
        bildStruct.contrast = stream.readInt();
        // 00e8
        bildStruct.gamma = stream.readInt();
        // 00ec
        {
            // Nine doubles in row order a11 to a33, which take 72 bytes.
            final SRGBColorCorrectionCoefficients ccc = new SRGBColorCorrectionCoefficients();
            ccc.a11 = stream.readDouble();
            ccc.a12 = stream.readDouble();
            ccc.a13 = stream.readDouble();
            ccc.a21 = stream.readDouble();
            ccc.a22 = stream.readDouble();
            ccc.a23 = stream.readDouble();
            ccc.a31 = stream.readDouble();
            ccc.a32 = stream.readDouble();
            ccc.a33 = stream.readDouble();
            bildStruct.colorCoeff = ccc;
        }
        bildStruct.timestampPosition = TimestampPosition.valueOf(stream.readInt());
        // Any nonzero 16-bit value means metadata is present.
        bildStruct.hasMetaData = stream.readUnsignedShort() != 0;
        bildStruct.sensorConvFactor = stream.readUnsignedShort();
        bildStruct.cameraType = CameraType.valueOf(stream.readUnsignedShort());
        bildStruct.darkOffset = stream.readUnsignedShort();
        // BCD coded, least significant byte first
        int[] imageCounterBCD = new int[4];
        // The first byte read holds the least significant pair of digits, so it is stored last and
        // the loop starts from the most significant byte.
        imageCounterBCD[3] = stream.readUnsignedByte();
        imageCounterBCD[2] = stream.readUnsignedByte();
        imageCounterBCD[1] = stream.readUnsignedByte();
        imageCounterBCD[0] = stream.readUnsignedByte();
        bildStruct.imageCounter = 0;
        // Each byte adds two decimal digits. For example, bytes 0x34, 0x12, 0x00, 0x00 in stream
        // order become 0, 0, 12, 34 in the array, which gives 1234.
        for (int bcdByte : imageCounterBCD) {
            bildStruct.imageCounter *= 100;
            bildStruct.imageCounter += 10 * (bcdByte >> 4);
            bildStruct.imageCounter += bcdByte & 0xf;
        }
        int[] imageTimeUsBCD = new int[3];
        // The same decoding with three bytes, giving up to six decimal digits.
        imageTimeUsBCD[2] = stream.readUnsignedByte();
        imageTimeUsBCD[1] = stream.readUnsignedByte();
        imageTimeUsBCD[0] = stream.readUnsignedByte();
        bildStruct.imageTimeUs = 0;
        for (int bcdByte : imageTimeUsBCD) {
            bildStruct.imageTimeUs *= 100;
            bildStruct.imageTimeUs += 10 * (bcdByte >> 4);
            bildStruct.imageTimeUs += bcdByte & 0xf;
        }
        bildStruct.imageTimeStatus = ImageTimeStatus.valueOf(stream.readUnsignedByte());
        bildStruct.exposureTimebase = Timebase.valueOf(stream.readUnsignedShort());
        bildStruct.sensorTemperature = stream.readShort();
        bildStruct.exposureTime = stream.readUnsignedInt();
        bildStruct.framerateMilliHz = stream.readUnsignedInt();
        // An unsigned byte is 0..255; values above 32 are clamped to 32 and mark the struct as
        // changed.
        final int testBinningX = stream.readUnsignedByte();
        if (testBinningX < 0) {
            bildStruct.binningX = 0;
            changed = true;
        } else if (testBinningX > 32) {
            bildStruct.binningX = 32;
            changed = true;
        } else {
            bildStruct.binningX = (byte) testBinningX;
        }
        final int testBinningY = stream.readUnsignedByte();
        if (testBinningY < 0) {
            bildStruct.binningY = 0;
            changed = true;
        } else if (testBinningY > 32) {
            bildStruct.binningY = 32;
            changed = true;
        } else {
            bildStruct.binningY = (byte) testBinningY;
        }
        // Values 0..100 go to TriggerMode.valueOf; anything larger becomes AUTOTRIGGER and marks
        // the struct as changed.
        int triggerModeTest = stream.readUnsignedByte();
        if ((triggerModeTest >= 0) && (triggerModeTest <= 100)) {
            bildStruct.triggerMode = TriggerMode.valueOf(triggerModeTest);
        } else {
            bildStruct.triggerMode = TriggerMode.AUTOTRIGGER;
            changed = true;
        }
        // Values above 100 become SLAVE and mark the struct as changed.
        int testCameraSyncMode = stream.readUnsignedByte();
        if (testCameraSyncMode < 0) {
            bildStruct.cameraSyncMode = CameraSyncMode.STANDALONE;
            changed = true;
        } else if (testCameraSyncMode > 100) {
            bildStruct.cameraSyncMode = CameraSyncMode.SLAVE;
            changed = true;
        } else {
            bildStruct.cameraSyncMode = CameraSyncMode.valueOf(testCameraSyncMode);
        }
        bildStruct.sensorReadoutFrequency = stream.readUnsignedInt();
        bildStruct.cameraSerialNo = stream.readUnsignedInt();
        // Values above 100 become SyncStatus.OFF and mark the struct as changed.
        int testSyncStatus = stream.readUnsignedByte();

        if ((testSyncStatus >= 0) && (testSyncStatus <= 100)) {
            bildStruct.syncStatus = SyncStatus.valueOf(testSyncStatus);
        } else {
            bildStruct.syncStatus = SyncStatus.OFF;
            changed = true;
        }
        // Values above 100 become RGB and mark the struct as changed.
        int testImageType = stream.readUnsignedByte();
        if (testImageType < 0) {
            bildStruct.imageType = ImageType.BW;
            changed = true;
        } else if (testImageType > 100) {
            bildStruct.imageType = ImageType.RGB;
            changed = true;
        } else {
            bildStruct.imageType = ImageType.valueOf(testImageType);
        }
        bildStruct.colorPattern = stream.readUnsignedShort();

        // Decoded together with the cameraType read earlier, so the subtype depends on it and the
        // order of these reads matters.
        bildStruct.cameraSubtype = CameraSubtype.valueOf(stream.readUnsignedShort(), bildStruct.cameraType);
        // Two bytes are skipped before the event number.
        stream.skipBytes(2);
        bildStruct.eventNumber = stream.readUnsignedInt();
        bildStruct.imageSizeXoffset = stream.readUnsignedShort();
        bildStruct.imageSizeYoffset = stream.readUnsignedShort();
        
        stream.skipBytes(64); // reserved (16x4)
        bildStruct.compression = stream.readUnsignedInt();
        bildStruct.compressionVersion = stream.readUnsignedInt();
        bildStruct.predictorStart = stream.readUnsignedInt();
        bildStruct.randomStart = stream.readUnsignedInt();
        bildStruct.randomIndex = stream.readUnsignedInt();
        bildStruct.diffToT0 = stream.readInt();

        // Any replacement discards the text that was read from the file.
        if (changed) {
            bildStruct.text = "SETTINGS ADAPTED DUE TO WRONG VALUES!";
        }

        return bildStruct;
    }

}
