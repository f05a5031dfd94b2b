package de.pridatec.imageio;

import java.util.Arrays;

import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadataFormat;
import javax.imageio.metadata.IIOMetadataFormatImpl;

/**
 * Describes the native metadata tree for raw camera images. The root holds optional Chroma,
 * Compression, Data, Dimension, Document and Text branches. Names passed to addElement and
 * addAttribute are the keys for building and validating nodes, so they must match exactly, and
 * each element name is added once: a second addElement under the same name replaces the first.
 */
public class PcoIIOMetadataFormat extends IIOMetadataFormatImpl {
	
	/**
	 * Built on the first getInstance call and shared afterwards.
	 */
	private static PcoIIOMetadataFormat instance;
	
	/**
	 * Private, so getInstance is the only way to obtain the format. Each element must be added
	 * after its parent, because addElement looks the parent up by name.
	 */
	private PcoIIOMetadataFormat() {
		// CHILD_POLICY_SOME lets the root hold any subset of its children, in the order they are
		// added here.
		super("de_pridatec_imageio_1.0", CHILD_POLICY_SOME); //$NON-NLS-1$
		addElement("Chroma", "de_pridatec_imageio_1.0", CHILD_POLICY_SOME); //$NON-NLS-1$ //$NON-NLS-2$
		// CHILD_POLICY_EMPTY elements carry their data only in attributes. Every attribute marked
		// required with a null default must be set for a node to be valid.
		addElement("IsColor", "Chroma", CHILD_POLICY_EMPTY); //$NON-NLS-1$ //$NON-NLS-2$
		addAttribute("IsColor", "value", DATATYPE_BOOLEAN, true, null); //$NON-NLS-1$ //$NON-NLS-2$
		
		// CHILD_POLICY_ALL requires each child exactly once and in the order added. BlackWhite
		// therefore needs MainValues followed by SecondaryValues.
		addElement("BlackWhite", "Chroma", CHILD_POLICY_ALL); //$NON-NLS-1$ //$NON-NLS-2$
		addElement("MainValues", "BlackWhite", CHILD_POLICY_EMPTY); //$NON-NLS-1$ //$NON-NLS-2$
		addAttribute("MainValues", "min", DATATYPE_INTEGER, true, null); //$NON-NLS-1$ //$NON-NLS-2$
		addAttribute("MainValues", "max", DATATYPE_INTEGER, true, null); //$NON-NLS-1$ //$NON-NLS-2$
		addAttribute("MainValues", "lut", DATATYPE_INTEGER, true, null); //$NON-NLS-1$ //$NON-NLS-2$
		addAttribute("MainValues", "gammaLut", DATATYPE_FLOAT, true, null); //$NON-NLS-1$ //$NON-NLS-2$
		addElement("SecondaryValues", "BlackWhite", CHILD_POLICY_EMPTY); //$NON-NLS-1$ //$NON-NLS-2$
		addAttribute("SecondaryValues", "min2", DATATYPE_INTEGER, true, null); //$NON-NLS-1$ //$NON-NLS-2$
		addAttribute("SecondaryValues", "max2", DATATYPE_INTEGER, true, null); //$NON-NLS-1$ //$NON-NLS-2$
		addAttribute("SecondaryValues", "lut2", DATATYPE_INTEGER, true, null); //$NON-NLS-1$ //$NON-NLS-2$
		addAttribute("SecondaryValues", "gammaLut2", DATATYPE_FLOAT, true, null); //$NON-NLS-1$ //$NON-NLS-2$
		
		addElement("Color", "Chroma", CHILD_POLICY_ALL); //$NON-NLS-1$ //$NON-NLS-2$
		// Unlike almost every other attribute in this format, pattern and patternType are
		// optional.
		addAttribute("Color", "pattern", DATATYPE_INTEGER, false, null); //$NON-NLS-1$ //$NON-NLS-2$
		addAttribute("Color", "patternType", DATATYPE_INTEGER, false, null); //$NON-NLS-1$ //$NON-NLS-2$
		addElement("ColorMainValues", "Color", CHILD_POLICY_ALL); //$NON-NLS-1$ //$NON-NLS-2$
		addAttribute("ColorMainValues", "lut", DATATYPE_INTEGER, true, null); //$NON-NLS-1$ //$NON-NLS-2$
		addAttribute("ColorMainValues", "gammaLut", DATATYPE_FLOAT, true, null); //$NON-NLS-1$ //$NON-NLS-2$
		addElement("Red", "ColorMainValues", CHILD_POLICY_EMPTY); //$NON-NLS-1$ //$NON-NLS-2$
		addAttribute("Red", "min", DATATYPE_INTEGER, true, null); //$NON-NLS-1$ //$NON-NLS-2$
		addAttribute("Red", "max", DATATYPE_INTEGER, true, null); //$NON-NLS-1$ //$NON-NLS-2$
		addElement("Green", "ColorMainValues", CHILD_POLICY_EMPTY); //$NON-NLS-1$ //$NON-NLS-2$
		addAttribute("Green", "min", DATATYPE_INTEGER, true, null); //$NON-NLS-1$ //$NON-NLS-2$
		addAttribute("Green", "max", DATATYPE_INTEGER, true, null); //$NON-NLS-1$ //$NON-NLS-2$
		addElement("Blue", "ColorMainValues", CHILD_POLICY_EMPTY); //$NON-NLS-1$ //$NON-NLS-2$
		addAttribute("Blue", "min", DATATYPE_INTEGER, true, null); //$NON-NLS-1$ //$NON-NLS-2$
		addAttribute("Blue", "max", DATATYPE_INTEGER, true, null); //$NON-NLS-1$ //$NON-NLS-2$
		addElement("ColorSecondaryValues", "Color", CHILD_POLICY_ALL); //$NON-NLS-1$ //$NON-NLS-2$
		addAttribute("ColorSecondaryValues", "lut2", DATATYPE_INTEGER, true, null); //$NON-NLS-1$ //$NON-NLS-2$
		addAttribute("ColorSecondaryValues", "gammaLut2", DATATYPE_FLOAT, true, null); //$NON-NLS-1$ //$NON-NLS-2$
		addElement("Red2", "ColorSecondaryValues", CHILD_POLICY_EMPTY); //$NON-NLS-1$ //$NON-NLS-2$
		addAttribute("Red2", "min2", DATATYPE_INTEGER, true, null); //$NON-NLS-1$ //$NON-NLS-2$
		addAttribute("Red2", "max2", DATATYPE_INTEGER, true, null); //$NON-NLS-1$ //$NON-NLS-2$
		addElement("Green2", "ColorSecondaryValues", CHILD_POLICY_EMPTY); //$NON-NLS-1$ //$NON-NLS-2$
		addAttribute("Green2", "min2", DATATYPE_INTEGER, true, null); //$NON-NLS-1$ //$NON-NLS-2$
		addAttribute("Green2", "max2", DATATYPE_INTEGER, true, null); //$NON-NLS-1$ //$NON-NLS-2$
		addElement("Blue2", "ColorSecondaryValues", CHILD_POLICY_EMPTY); //$NON-NLS-1$ //$NON-NLS-2$
		addAttribute("Blue2", "min2", DATATYPE_INTEGER, true, null); //$NON-NLS-1$ //$NON-NLS-2$
		addAttribute("Blue2", "max2", DATATYPE_INTEGER, true, null); //$NON-NLS-1$ //$NON-NLS-2$
		addElement("Saturation", "Color", CHILD_POLICY_EMPTY); //$NON-NLS-1$ //$NON-NLS-2$
		addAttribute("Saturation", "value", DATATYPE_FLOAT, true, null); //$NON-NLS-1$ //$NON-NLS-2$
		addElement("Vibrance", "Color", CHILD_POLICY_EMPTY); //$NON-NLS-1$ //$NON-NLS-2$
		addAttribute("Vibrance", "value", DATATYPE_INTEGER, true, null); //$NON-NLS-1$ //$NON-NLS-2$
		addElement("Temperature", "Color", CHILD_POLICY_EMPTY); //$NON-NLS-1$ //$NON-NLS-2$
		addAttribute("Temperature", "value", DATATYPE_INTEGER, true, null); //$NON-NLS-1$ //$NON-NLS-2$
		addElement("Tint", "Color", CHILD_POLICY_EMPTY); //$NON-NLS-1$ //$NON-NLS-2$
		addAttribute("Tint", "value", DATATYPE_INTEGER, true, null); //$NON-NLS-1$ //$NON-NLS-2$
		// The three rows form a 3x3 float matrix, and every row needs col1, col2 and col3.
		addElement("ColorCorrectionCoefficients", "Color", CHILD_POLICY_ALL); //$NON-NLS-1$ //$NON-NLS-2$
		addElement("Row1", "ColorCorrectionCoefficients", CHILD_POLICY_EMPTY); //$NON-NLS-1$ //$NON-NLS-2$
		addAttribute("Row1", "col1", DATATYPE_FLOAT, true, null); //$NON-NLS-1$ //$NON-NLS-2$
		addAttribute("Row1", "col2", DATATYPE_FLOAT, true, null); //$NON-NLS-1$ //$NON-NLS-2$
		addAttribute("Row1", "col3", DATATYPE_FLOAT, true, null); //$NON-NLS-1$ //$NON-NLS-2$
		addElement("Row2", "ColorCorrectionCoefficients", CHILD_POLICY_EMPTY); //$NON-NLS-1$ //$NON-NLS-2$
		addAttribute("Row2", "col1", DATATYPE_FLOAT, true, null); //$NON-NLS-1$ //$NON-NLS-2$
		addAttribute("Row2", "col2", DATATYPE_FLOAT, true, null); //$NON-NLS-1$ //$NON-NLS-2$
		addAttribute("Row2", "col3", DATATYPE_FLOAT, true, null); //$NON-NLS-1$ //$NON-NLS-2$
		addElement("Row3", "ColorCorrectionCoefficients", CHILD_POLICY_EMPTY); //$NON-NLS-1$ //$NON-NLS-2$
		addAttribute("Row3", "col1", DATATYPE_FLOAT, true, null); //$NON-NLS-1$ //$NON-NLS-2$
		addAttribute("Row3", "col2", DATATYPE_FLOAT, true, null); //$NON-NLS-1$ //$NON-NLS-2$
		addAttribute("Row3", "col3", DATATYPE_FLOAT, true, null); //$NON-NLS-1$ //$NON-NLS-2$
		
		addElement("Gamma", "Chroma", CHILD_POLICY_EMPTY); //$NON-NLS-1$ //$NON-NLS-2$
		addAttribute("Gamma", "value", DATATYPE_INTEGER, true, null); //$NON-NLS-1$ //$NON-NLS-2$
		addElement("Contrast", "Chroma", CHILD_POLICY_EMPTY); //$NON-NLS-1$ //$NON-NLS-2$
		addAttribute("Contrast", "value", DATATYPE_INTEGER, true, null); //$NON-NLS-1$ //$NON-NLS-2$
		addElement("RandomizedLut", "Chroma", CHILD_POLICY_EMPTY); //$NON-NLS-1$ //$NON-NLS-2$
		addAttribute("RandomizedLut", "start", DATATYPE_INTEGER, true, null); //$NON-NLS-1$ //$NON-NLS-2$
		addAttribute("RandomizedLut", "index", DATATYPE_INTEGER, true, null); //$NON-NLS-1$ //$NON-NLS-2$
		
		// Compression needs all four children in this order: type name, number, version,
		// PredictorStart.
		addElement("Compression", "de_pridatec_imageio_1.0", CHILD_POLICY_ALL); //$NON-NLS-1$ //$NON-NLS-2$
		addElement("CompressionTypeName",  //$NON-NLS-1$
			"Compression", CHILD_POLICY_EMPTY); //$NON-NLS-1$
		addAttribute("CompressionTypeName", "value", DATATYPE_STRING, //$NON-NLS-1$ //$NON-NLS-2$
			true, null);
		addElement("CompressionNumber",  //$NON-NLS-1$
			"Compression", CHILD_POLICY_EMPTY); //$NON-NLS-1$
		addAttribute("CompressionNumber", "value", DATATYPE_INTEGER,  //$NON-NLS-1$ //$NON-NLS-2$
			true, null);
		addElement("CompressionVersion",  //$NON-NLS-1$
			"Compression", CHILD_POLICY_EMPTY); //$NON-NLS-1$
		addAttribute("CompressionVersion", "value", DATATYPE_INTEGER,  //$NON-NLS-1$ //$NON-NLS-2$
			true, null);
		addElement("PredictorStart",  //$NON-NLS-1$
			"Compression", CHILD_POLICY_EMPTY); //$NON-NLS-1$
		addAttribute("PredictorStart", "value", DATATYPE_INTEGER,  //$NON-NLS-1$ //$NON-NLS-2$
			true, null);
		
		// Data needs SignificantBitsPerSample followed by AlignUpper.
		addElement("Data", "de_pridatec_imageio_1.0", CHILD_POLICY_ALL); //$NON-NLS-1$ //$NON-NLS-2$
		addElement("SignificantBitsPerSample",  //$NON-NLS-1$
			"Data", CHILD_POLICY_EMPTY); //$NON-NLS-1$
		addAttribute("SignificantBitsPerSample", "value", DATATYPE_INTEGER,  //$NON-NLS-1$ //$NON-NLS-2$
			true, null);
		addElement("AlignUpper", "Data", CHILD_POLICY_EMPTY); //$NON-NLS-1$ //$NON-NLS-2$
		addAttribute("AlignUpper", "value", DATATYPE_INTEGER, true, null); //$NON-NLS-1$ //$NON-NLS-2$
		
		// CHILD_POLICY_SOME lets any of the size and offset elements be left out.
		addElement("Dimension", "de_pridatec_imageio_1.0", CHILD_POLICY_SOME); //$NON-NLS-1$ //$NON-NLS-2$
		addElement("HorizontalImageSize",  //$NON-NLS-1$
			"Dimension", CHILD_POLICY_EMPTY); //$NON-NLS-1$
		addAttribute("HorizontalImageSize", "value", DATATYPE_INTEGER,  //$NON-NLS-1$ //$NON-NLS-2$
			true, null);
		addElement("VerticalImageSize",  //$NON-NLS-1$
			"Dimension", CHILD_POLICY_EMPTY); //$NON-NLS-1$
		addAttribute("VerticalImageSize", "value", DATATYPE_INTEGER,  //$NON-NLS-1$ //$NON-NLS-2$
			true, null);
		addElement("HorizontalOffset",  //$NON-NLS-1$
			"Dimension", CHILD_POLICY_EMPTY); //$NON-NLS-1$
		addAttribute("HorizontalOffset", "value", DATATYPE_INTEGER,  //$NON-NLS-1$ //$NON-NLS-2$
			true, null);
		addElement("VerticalOffset",  //$NON-NLS-1$
			"Dimension", CHILD_POLICY_EMPTY); //$NON-NLS-1$
		addAttribute("VerticalOffset", "value", DATATYPE_INTEGER,  //$NON-NLS-1$ //$NON-NLS-2$
			true, null);
		
		addElement("Document",  //$NON-NLS-1$
			"de_pridatec_imageio_1.0", CHILD_POLICY_SOME); //$NON-NLS-1$
		addElement("FormatVersion", "Document", CHILD_POLICY_EMPTY); //$NON-NLS-1$ //$NON-NLS-2$
		addAttribute("FormatVersion", "value", DATATYPE_FLOAT, true, null); //$NON-NLS-1$ //$NON-NLS-2$
		addElement("ImageCreationTime", "Document", CHILD_POLICY_EMPTY); //$NON-NLS-1$ //$NON-NLS-2$
		addAttribute("ImageCreationTime", "year", DATATYPE_INTEGER, true, null); //$NON-NLS-1$ //$NON-NLS-2$
		addAttribute("ImageCreationTime", "month", DATATYPE_INTEGER, true, null); //$NON-NLS-1$ //$NON-NLS-2$
		addAttribute("ImageCreationTime", "day", DATATYPE_INTEGER, true, null); //$NON-NLS-1$ //$NON-NLS-2$
		addAttribute("ImageCreationTime", "hour", DATATYPE_INTEGER, true, null); //$NON-NLS-1$ //$NON-NLS-2$
		addAttribute("ImageCreationTime", "minute", DATATYPE_INTEGER, true, null); //$NON-NLS-1$ //$NON-NLS-2$
		addAttribute("ImageCreationTime", "second", DATATYPE_INTEGER, true, null); //$NON-NLS-1$ //$NON-NLS-2$
		addElement("ImageAcquisitionTimeInMillis", "Document", CHILD_POLICY_EMPTY); //$NON-NLS-1$ //$NON-NLS-2$
		addAttribute("ImageAcquisitionTimeInMillis", "value", DATATYPE_INTEGER, true, null); //$NON-NLS-1$ //$NON-NLS-2$
		addElement("TimestampPosition", "Document", CHILD_POLICY_EMPTY); //$NON-NLS-1$ //$NON-NLS-2$
		addAttribute("TimestampPosition", "value", DATATYPE_STRING, true, null); //$NON-NLS-1$ //$NON-NLS-2$
		addElement("ImageCounter", "Document", CHILD_POLICY_EMPTY); //$NON-NLS-1$ //$NON-NLS-2$
		addAttribute("ImageCounter", "value", DATATYPE_INTEGER, true, null); //$NON-NLS-1$ //$NON-NLS-2$
		addElement("IsDoubleShutter", "Document", CHILD_POLICY_EMPTY); //$NON-NLS-1$ //$NON-NLS-2$
		addAttribute("IsDoubleShutter", "value", DATATYPE_BOOLEAN, true, null); //$NON-NLS-1$ //$NON-NLS-2$
		addElement("ThisIsT0", "Document", CHILD_POLICY_EMPTY); //$NON-NLS-1$ //$NON-NLS-2$
		addAttribute("ThisIsT0", "value", DATATYPE_BOOLEAN, true, null); //$NON-NLS-1$ //$NON-NLS-2$
		addElement("WeHaveT0", "Document", CHILD_POLICY_EMPTY); //$NON-NLS-1$ //$NON-NLS-2$
		addAttribute("WeHaveT0", "value", DATATYPE_BOOLEAN, true, null); //$NON-NLS-1$ //$NON-NLS-2$
		addElement("DiffToT0", "Document", CHILD_POLICY_EMPTY); //$NON-NLS-1$ //$NON-NLS-2$
		addAttribute("DiffToT0", "value", DATATYPE_INTEGER, true, null); //$NON-NLS-1$ //$NON-NLS-2$
		
		// CHILD_POLICY_ALL means Text must contain one TextEntry followed by one CameraMetadata.
		addElement("Text", "de_pridatec_imageio_1.0", CHILD_POLICY_ALL); //$NON-NLS-1$ //$NON-NLS-2$
		addElement("TextEntry", "Text", CHILD_POLICY_EMPTY); //$NON-NLS-1$ //$NON-NLS-2$
		// The list restricts keyword to the single enumerated value TextInsideImage. Any other
		// keyword fails checks against this format.
		addAttribute("TextEntry", "keyword", DATATYPE_STRING, true, null, //$NON-NLS-1$ //$NON-NLS-2$
		    Arrays.asList("TextInsideImage")); //$NON-NLS-1$
		addAttribute("TextEntry", "value", DATATYPE_STRING, true, null); //$NON-NLS-1$ //$NON-NLS-2$
		
		// The repeat form (minimum 0, no maximum) lets CameraMetadata hold any number of
		// CameraMetadataEntry children, zero included.
		addElement("CameraMetadata", "Text", 0, Integer.MAX_VALUE); //$NON-NLS-1$ //$NON-NLS-2$
		addElement("CameraMetadataEntry", "CameraMetadata", CHILD_POLICY_EMPTY); //$NON-NLS-1$ //$NON-NLS-2$
		// Keyword must be one of these names, so a new camera value needs its name added here.
		// Values are kept as strings whatever their numeric meaning.
		addAttribute("CameraMetadataEntry", "keyword", DATATYPE_STRING, true, null, //$NON-NLS-1$ //$NON-NLS-2$
		    Arrays.asList("SensorConvFactor", "CameraType", //$NON-NLS-1$ //$NON-NLS-2$
		    "DarkOffset", "ImageTimeUs", //$NON-NLS-1$ //$NON-NLS-2$
		    "ImageTimeStatus", "ExposureTimebase", //$NON-NLS-1$ //$NON-NLS-2$
		    "SensorTemperature", "ExposureTime", //$NON-NLS-1$ //$NON-NLS-2$
		    "FramerateMilliHz", "BinningX", //$NON-NLS-1$ //$NON-NLS-2$
		    "BinningY", "TriggerMode", //$NON-NLS-1$ //$NON-NLS-2$
		    "CameraSyncMode", "SensorReadoutFrequency", //$NON-NLS-1$ //$NON-NLS-2$
		    "CameraSerialNo", "SyncStatus", //$NON-NLS-1$ //$NON-NLS-2$
		    "ImageType", "CameraSubtype", "EventNumber")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		addAttribute("CameraMetadataEntry", "value", DATATYPE_STRING, true, null); //$NON-NLS-1$ //$NON-NLS-2$
		
	}
	
	/**
	 * Every element is reported as allowed for any image type, including a null specifier.
	 */
	@Override
	public boolean canNodeAppear(String elementName, ImageTypeSpecifier imageType) {
		return true;
	}
	
	/**
	 * ImageReaderSpi loads the metadata format by class name and invokes a public static
	 * getInstance reflectively, so this signature must stay. Synchronized so that concurrent first
	 * calls create only one instance.
	 */
	public static synchronized IIOMetadataFormat getInstance() {
		if (instance == null) {
			instance = new PcoIIOMetadataFormat();
		}
		return instance;
	}
	
}
