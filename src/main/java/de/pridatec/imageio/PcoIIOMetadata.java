/*
 * Exposes one B16 image's BildStruct through Image I/O's metadata API. Each getAsTree call builds
 * a fresh DOM tree, either the native one, nesting struct fields under Chroma, Compression, Data,
 * Dimension, Document and Text, or the standard one, which IIOMetadata assembles from the chroma
 * and data nodes given here. Every node is made by addNode, which turns values into attribute
 * text. mergeTree and reset refuse any change.
 */
package de.pridatec.imageio;

import de.pridatec.common.ImageMetadata;
import de.pridatec.sdk.BildStruct;
import de.pridatec.sdk.SRGBColorCorrectionCoefficients;

import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataFormatImpl;
import javax.imageio.metadata.IIOMetadataNode;

import org.w3c.dom.Node;

/**
 * Image metadata of the B16 format, holding the file's BildStruct. The native tree follows
 * PcoIIOMetadataFormat; the standard tree gives 16-bit gray. The trees are read-only: values are
 * changed through getBildStruct().
 */
public class PcoIIOMetadata extends IIOMetadata implements ImageMetadata {

	/**
	 * Held by reference and read anew on every getAsTree call, so an edit made through
	 * getBildStruct shows in the next tree built.
	 */
	private final BildStruct bildStruct;

	public PcoIIOMetadata(BildStruct bildStruct) {
		// true declares the standard format supported, and the two nulls mean no extra formats;
		// IIOMetadata.getMetadataFormat loads the class named here to describe the native tree.
		super(true, B16ImageReaderSpi.nativeImageMetadataFormatName,
				B16ImageReaderSpi.nativeImageMetadataFormatClassName, null, null);
		this.bildStruct = bildStruct;
	}

	@Override
	public BildStruct getBildStruct() {
		return bildStruct;
	}

	public int getWidth() {
		return bildStruct.xRes;
	}

	public int getHeight() {
		return bildStruct.yRes;
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}

	@Override
	public Node getAsTree(String formatName) {
		// nativeMetadataFormatName is the protected field the constructor filled; any other name,
		// null included, falls through to the IllegalArgumentException.
		if (nativeMetadataFormatName.equals(formatName)) {
			return getNativeTree();
		} else if (IIOMetadataFormatImpl.standardMetadataFormatName.equals(formatName)) {
			return getStandardTree();
		}
		throw new IllegalArgumentException("Unsupported metadata format: " + formatName);
	}

	@Override
	public void mergeTree(String formatName, Node root) {
		throw new IllegalStateException("Metadata is read-only!");
	}

	@Override
	public void reset() {
		throw new IllegalStateException("Metadata is read-only!");
	}

	@Override
	protected IIOMetadataNode getStandardChromaNode() {
		IIOMetadataNode chroma = new IIOMetadataNode("Chroma");
		// One gray channel even when the struct is color, matching the single 16-bit sample per
		// pixel of the raster.
		addNode(chroma, "ColorSpaceType", "name", "GRAY");
		addNode(chroma, "NumChannels", "value", 1);
		return chroma;
	}

	@Override
	protected IIOMetadataNode getStandardDataNode() {
		IIOMetadataNode data = new IIOMetadataNode("Data");
		addNode(data, "BitsPerSample", "value", 16);
		// The container is fixed at 16 bits while the real depth comes from the struct, so a
		// 14-bit image reports 16 and 14.
		addNode(data, "SignificantBitsPerSample", "value", bildStruct.bitRes);
		return data;
	}

	/**
	 * Builds the tree that PcoIIOMetadataFormat declares, element by element in its order.
	 */
	private Node getNativeTree() {
		final BildStruct b = bildStruct;
		// The root name is taken from the format instance, so tree and format declaration stay in
		// step.
		IIOMetadataNode root = new IIOMetadataNode(PcoIIOMetadataFormat.getInstance().getRootName());

		IIOMetadataNode chroma = addNode(root, "Chroma");
		addNode(chroma, "IsColor", "value", b.isColor);
		IIOMetadataNode blackWhite = addNode(chroma, "BlackWhite");
		addNode(blackWhite, "MainValues", "min", b.bwMin, "max", b.bwMax, "lut", b.bwLut, "gammaLut", b.gammaLut);
		addNode(blackWhite, "SecondaryValues", "min2", b.bwMin2, "max2", b.bwMax2, "lut2", b.bwLut2, "gammaLut2", b.gammaLut2);
		IIOMetadataNode color = addNode(chroma, "Color", "pattern", b.colorPattern, "patternType", b.colorPatternType.getValue());
		IIOMetadataNode main = addNode(color, "ColorMainValues", "lut", b.colLut, "gammaLut", b.gammaLutC);
		addNode(main, "Red", "min", b.rMin, "max", b.rMax);
		addNode(main, "Green", "min", b.gMin, "max", b.gMax);
		addNode(main, "Blue", "min", b.bMin, "max", b.bMax);
		IIOMetadataNode secondary = addNode(color, "ColorSecondaryValues", "lut2", b.colLut2, "gammaLut2", b.gammaLutC2);
		addNode(secondary, "Red2", "min2", b.rMin2, "max2", b.rMax2);
		addNode(secondary, "Green2", "min2", b.gMin2, "max2", b.gMax2);
		addNode(secondary, "Blue2", "min2", b.bMin2, "max2", b.bMax2);
		addNode(color, "Saturation", "value", b.dSaturation);
		addNode(color, "Vibrance", "value", b.vibrance);
		addNode(color, "Temperature", "value", b.colorTemp);
		addNode(color, "Tint", "value", b.colorTint);
		IIOMetadataNode coefficients = addNode(color, "ColorCorrectionCoefficients");
		SRGBColorCorrectionCoefficients c = b.colorCoeff;
		addNode(coefficients, "Row1", "col1", c.a11, "col2", c.a12, "col3", c.a13);
		addNode(coefficients, "Row2", "col1", c.a21, "col2", c.a22, "col3", c.a23);
		addNode(coefficients, "Row3", "col1", c.a31, "col2", c.a32, "col3", c.a33);
		addNode(chroma, "Gamma", "value", b.gamma);
		addNode(chroma, "Contrast", "value", b.contrast);
		addNode(chroma, "RandomizedLut", "start", b.randomStart, "index", b.randomIndex);

		IIOMetadataNode compression = addNode(root, "Compression");
		// Any nonzero compression number counts as lossless, for example 1 or 2.
		addNode(compression, "CompressionTypeName", "value", (b.compression == 0) ? "none" : "lossless");
		addNode(compression, "CompressionNumber", "value", b.compression);
		addNode(compression, "CompressionVersion", "value", b.compressionVersion);
		addNode(compression, "PredictorStart", "value", b.predictorStart);

		IIOMetadataNode data = addNode(root, "Data");
		addNode(data, "SignificantBitsPerSample", "value", b.bitRes);
		// Written as 1 or 0 rather than through addNode's TRUE/FALSE mapping.
		addNode(data, "AlignUpper", "value", b.alignUpper ? 1 : 0);

		IIOMetadataNode dimension = addNode(root, "Dimension");
		addNode(dimension, "HorizontalImageSize", "value", b.xRes);
		addNode(dimension, "VerticalImageSize", "value", b.yRes);
		addNode(dimension, "HorizontalOffset", "value", b.imageSizeXoffset);
		addNode(dimension, "VerticalOffset", "value", b.imageSizeYoffset);

		IIOMetadataNode document = addNode(root, "Document");
		// The numeric value is written, so V405 gives 405.
		addNode(document, "FormatVersion", "value", b.version.getValue());
		// Only year through second are written; dayOfWeek and milliseconds of the Systemtime stay
		// out of the tree.
		addNode(document, "ImageCreationTime", "year", b.time.year, "month", b.time.month, "day", b.time.day,
				"hour", b.time.hour, "minute", b.time.minute, "second", b.time.second);
		addNode(document, "ImageAcquisitionTimeInMillis", "value", b.ticks);
		addNode(document, "TimestampPosition", "value", b.timestampPosition);
		addNode(document, "ImageCounter", "value", b.imageCounter);
		addNode(document, "IsDoubleShutter", "value", b.isDouble);
		addNode(document, "ThisIsT0", "value", b.thisIsT0);
		addNode(document, "WeHaveT0", "value", b.weHaveT0);
		addNode(document, "DiffToT0", "value", b.diffToT0);

		IIOMetadataNode text = addNode(root, "Text");
		addNode(text, "TextEntry", "keyword", "TextInsideImage", "value", b.text);
		IIOMetadataNode camera = addNode(text, "CameraMetadata");
		// The CameraMetadata node is appended either way; without the flag it stays empty.
		if (b.hasMetaData) {
			Object[] entries = { "SensorConvFactor", b.sensorConvFactor, "CameraType", b.cameraType,
					"DarkOffset", b.darkOffset, "ImageTimeUs", b.imageTimeUs,
					"ImageTimeStatus", b.imageTimeStatus, "ExposureTimebase", b.exposureTimebase,
					"SensorTemperature", b.sensorTemperature, "ExposureTime", b.exposureTime,
					"FramerateMilliHz", b.framerateMilliHz, "BinningX", b.binningX,
					"BinningY", b.binningY, "TriggerMode", b.triggerMode,
					"CameraSyncMode", b.cameraSyncMode, "SensorReadoutFrequency", b.sensorReadoutFrequency,
					"CameraSerialNo", b.cameraSerialNo, "SyncStatus", b.syncStatus,
					"ImageType", b.imageType, "CameraSubtype", b.cameraSubtype, "EventNumber", b.eventNumber };
			// Steps over keyword and value pairs, one entry per pair, 19 entries here in the order
			// listed.
			for (int i = 0; i < entries.length; i += 2) {
				addNode(camera, "CameraMetadataEntry", "keyword", entries[i], "value", entries[i + 1]);
			}
		}
		return root;
	}

	/**
	 * Appends a child of that name, with the attributes given as name and value pairs. Each value
	 * is set as text, booleans as TRUE or FALSE and enum constants by name.
	 */
	private static IIOMetadataNode addNode(IIOMetadataNode parent, String name, Object... attributes) {
		IIOMetadataNode node = new IIOMetadataNode(name);
		// Attributes are read as name then value, so an odd count runs past the array end and a
		// non-String name fails the cast.
		for (int i = 0; i < attributes.length; i += 2) {
			Object value = attributes[i + 1];
			// String.valueOf would give lower case true or false; the tree uses TRUE or FALSE
			// instead, so IsColor set gives value TRUE.
			if (value instanceof Boolean) {
				value = ((Boolean) value) ? "TRUE" : "FALSE";
			}
			node.setAttribute((String) attributes[i], String.valueOf(value));
		}
		// Appended before it is returned, so callers can hang further children under it.
		parent.appendChild(node);
		return node;
	}
}
