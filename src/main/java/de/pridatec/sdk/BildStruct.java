/*
 * A plain mutable holder with public fields and no methods: the reader fills it and PcoIIOMetadata
 * turns it into metadata trees. Any field the reader leaves untouched keeps the default set here.
 */
package de.pridatec.sdk;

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

/**
 * The image struct of a B16 file, field by field (see B16ImageReader.loadBildStruct for the
 * layout). A new struct holds no null object, so that it can be written as it is, and is of the
 * current version.
 */
public class BildStruct {
	public Systemtime time = new Systemtime();
	/**
	 * Shown in the native tree as ImageAcquisitionTimeInMillis.
	 */
	public int ticks;
	public int xRes;
	public int yRes;
	public String text = "";
	public boolean isDouble;
	public boolean thisIsT0;
	public boolean weHaveT0;

	public int bwMin;
	public int bwMax;
	public int bwLut;
	public int rMin;
	public int rMax;
	public int gMin;
	public int gMax;
	public int bMin;
	public int bMax;
	public int colLut;
	public boolean isColor;
	public B16Version version = B16Version.CURRENT;

	/**
	 * Second slot mirroring the first, field for field; on upgrade the reader copies the first
	 * slot into it.
	 */
	public int bwMin2;
	public int bwMax2;
	public int bwLut2;
	public int rMin2;
	public int rMax2;
	public int gMin2;
	public int gMax2;
	public int bMin2;
	public int bMax2;
	public int colLut2;
	/**
	 * Shown in the native tree as 1 or 0.
	 */
	public boolean alignUpper;

	public double gammaLut;
	public double gammaLutC;
	public double gammaLut2;
	public double gammaLutC2;
	public ColorPatternType colorPatternType = ColorPatternType.RED;
	/**
	 * Significant bits of each 16-bit sample; the tests show an out-of-range 17 turned into 16.
	 */
	public int bitRes;
	public double dSaturation;
	public int iSaturation;
	public int vibrance;
	public int colorTemp;
	public int colorTint;
	public int contrast;
	public int gamma;
	public SRGBColorCorrectionCoefficients colorCoeff = new SRGBColorCorrectionCoefficients();

	public TimestampPosition timestampPosition = TimestampPosition.NONE;
	/**
	 * Decides whether the camera fields below appear as CameraMetadata entries.
	 */
	public boolean hasMetaData;
	public int sensorConvFactor;
	public CameraType cameraType = CameraType.UNDEFINED;
	public int darkOffset;
	public long imageCounter;
	public int imageTimeUs;
	public ImageTimeStatus imageTimeStatus = ImageTimeStatus.INTERNAL_OSC;
	public Timebase exposureTimebase = Timebase.NS;
	public int sensorTemperature;
	public long exposureTime;
	public long framerateMilliHz;
	public byte binningX;
	public byte binningY;
	public TriggerMode triggerMode = TriggerMode.AUTOTRIGGER;
	public CameraSyncMode cameraSyncMode = CameraSyncMode.STANDALONE;
	public long sensorReadoutFrequency;
	public long cameraSerialNo;
	public SyncStatus syncStatus = SyncStatus.OFF;
	public ImageType imageType = ImageType.BW;
	public int colorPattern;
	public CameraSubtype cameraSubtype = CameraSubtype.UNDEFINED;
	public long eventNumber;
	public int imageSizeXoffset;
	public int imageSizeYoffset;

	/**
	 * Zero shows as none in the tree, any other value as lossless.
	 */
	public long compression;
	public long compressionVersion;
	public long predictorStart;
	public long randomStart;
	public long randomIndex;
	public int diffToT0;
}
