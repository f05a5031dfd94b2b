package de.pridatec.imageio;

import com.twelvemonkeys.imageio.metadata.tiff.TIFF;
import com.twelvemonkeys.imageio.metadata.tiff.TIFFEntry;
import com.twelvemonkeys.imageio.plugins.tiff.TIFFImageMetadata;

import de.pridatec.sdk.BildStruct;
import de.pridatec.sdk.SRGBColorCorrectionCoefficients;
import de.pridatec.sdk.Systemtime;

import java.awt.Rectangle;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.IIOException;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * ImageWriter for the PCO .b16 image format.
 * 
 * See de.pridatec.imageio.B16ImageReader for a more detailed
 * file format description.
 *
*/
public class B16ImageWriter extends ImageWriter {
	
	/**
	 * Kept apart from the inherited output field so the little-endian order set in setOutput
	 * applies to every write below.
	 */
	ImageOutputStream output = null;
	
	public B16ImageWriter(){
		// calling the super class constructor with B16ImageWriterSpi's constructor
		super(new B16ImageWriterSpi());
	}

	/**
	 * Sets the output parameter to the specified Object output.
	 */
	@Override
	public void setOutput(Object output) {		
		super.setOutput(output);
		
		// Null clears the writer's output. Any other non-ImageOutputStream object is rejected
		// after super.setOutput has already stored it.
		if (output != null){
			if (!(output instanceof ImageOutputStream))
				throw new IllegalArgumentException("output not an ImageOutputStream!"); 
			
			this.output = (ImageOutputStream) output;
			
			// force little endian, as it has always to be little endian in PcoImageFormat
			this.output.setByteOrder(ByteOrder.LITTLE_ENDIAN);
		} else {
			this.output = null;
		}
	}

	/**
	 * Returns an image write parameter object for use with this writer, initialized to 
	 * default values appropriate to the format.
	 */
	@Override
	public ImageWriteParam getDefaultWriteParam() {
		return new ImageWriteParam(this.getLocale());
	}

	/**
	 * Returns null, the B16ImageWriter image format doesn't provide an own format
	 * for a metadata stream.
	 */
	@Override
	public IIOMetadata getDefaultStreamMetadata(ImageWriteParam param) {
		return null;
	}

	/**
	 * Returns a PcoIIOMetadata object initialized with a default BildStruct.
	 */
	@Override
	public IIOMetadata getDefaultImageMetadata(ImageTypeSpecifier imageType, ImageWriteParam param) {
		return new PcoIIOMetadata(new BildStruct());
	}

	/**
	 * Returns null, the B16ImageWriter image format doesn't provide an own format
	 * for a metadata stream.
	 */
	@Override
	public IIOMetadata convertStreamMetadata(IIOMetadata inData, ImageWriteParam param) {
		return null;
	}

	/**
	 * Returns a PCO image metadata format IIOMetadata object initialized with the byte
	 * buffer, loaded from the TIFF file's PCO-proprietary field (tag 50495), if it is
	 * present. Otherwise, relevant information will be filled into the PCO metadata 
	 * structure, which is output.
	 */
	@Override
	public IIOMetadata convertImageMetadata(IIOMetadata inData, ImageTypeSpecifier imageType, ImageWriteParam param) {
		// Metadata that is already in PCO form is returned as is, not copied.
		if (inData instanceof PcoIIOMetadata) {
			return inData;
		} else if (inData instanceof TIFFImageMetadata) {
			BildStruct bildStruct = null;
			TIFFImageMetadata tiffMetadata = (TIFFImageMetadata)inData;

			// Tag 50495 holds a complete BildStruct. If it is present, the image size and other
			// TIFF fields below are not consulted.
			TIFFEntry pcoEntry = (TIFFEntry) tiffMetadata.getTIFFField(50495);

			if (pcoEntry != null){ // PCO-specific tag available
				byte[] bytes = null;
				ByteArrayInputStream byteStream = null;
				
				if (pcoEntry.getType() == TIFF.TYPE_BYTE) { // saved as TIFF_BYTE
					bytes = (byte[]) pcoEntry.getValue();
						
					byteStream = new ByteArrayInputStream(bytes);
					// The leading 4 bytes are skipped, so loadBildStruct starts reading at byte 4.
					byteStream.skip(4l);
				} else { // saved as TIFF_SHORT
					int[] values = (int[]) pcoEntry.getValue();
					
					// converting the Integer array into a little-endian byte buffer
					ByteBuffer buffer = ByteBuffer.allocate(values.length * 2); 
					buffer.order(ByteOrder.LITTLE_ENDIAN);
					for (int i = 0; i < values.length; i++){
						// Absolute putShort leaves the buffer position at 0, so the get below
						// copies all bytes. Each value keeps its low 16 bits, low byte first:
						// 0x1234 becomes 0x34, 0x12.
						buffer.putShort(i * 2, (short) values[i]);
					}
					
					bytes = new byte[buffer.limit()];
					buffer.get(bytes);
					
					byteStream = new ByteArrayInputStream(bytes);
					// Skipping 2 bytes drops exactly the first short value.
					byteStream.skip(2L);
				}
						
				// load the BildStruct from the PCO metadata byte buffer
				try (ImageInputStream imageStream = ImageIO.createImageInputStream(byteStream)) {
					imageStream.setByteOrder(ByteOrder.LITTLE_ENDIAN);
					
					bildStruct = B16ImageReader.loadBildStruct(imageStream);
				} catch (IOException e) {
					// On failure the trace is printed and null is returned, as for metadata of any
					// other kind.
					e.printStackTrace();
					return null;
				}
			} else { // PCO-specific tag not available
				bildStruct = new BildStruct();
				
				// taking xRes and yRes directly out of field IMAGE_WIDTH (256) and IMAGE_LENGTH (257)
				TIFFEntry entry = (TIFFEntry) tiffMetadata.getTIFFField(TIFF.TAG_IMAGE_WIDTH);
				bildStruct.xRes = (int) ((Number) entry.getValue()).longValue();
				
				entry = (TIFFEntry) tiffMetadata.getTIFFField(TIFF.TAG_IMAGE_HEIGHT);
				bildStruct.yRes = (int) ((Number) entry.getValue()).longValue();
				
				// look up the bit resolution in the field BITS_PER_SAMPLE (258)
				entry = (TIFFEntry) tiffMetadata.getTIFFField(TIFF.TAG_BITS_PER_SAMPLE);
				// BITS_PER_SAMPLE may hold one value or one per sample; only the first sample's
				// bit depth is used.
				if (entry.getValue() instanceof Integer)
					bildStruct.bitRes =  (Integer) entry.getValue();
				else // entry.getValue() instanceof int[]
					bildStruct.bitRes = ((int[]) entry.getValue())[0];
				
				// take a look at the field PHOTOMETRIC_INTERPRETATION (262), 2 = RGB
				entry = (TIFFEntry) tiffMetadata.getTIFFField(TIFF.TAG_PHOTOMETRIC_INTERPRETATION);
				int photometric = (Integer) entry.getValue();
				// Only RGB (2) sets isColor; any other interpretation leaves the BildStruct
				// default.
				if (photometric == 2){
					bildStruct.isColor = true; 
				}
			}
			
			// create a PCO metadata object from the retrieved structure and return it
			return new PcoIIOMetadata(bildStruct);
		} else {
			// Any other metadata class gives null, and write then treats the image as having no
			// PCO metadata.
			return null;
		}
	}

	/**
	 * Writes a single 16 bit grayscale image with its .b16 header and,
	 * if available, the PCO metadata to the output.
	 */
	@Override
	public void write(IIOMetadata streamMetadata, IIOImage image, ImageWriteParam param) throws IOException {
		RenderedImage im = image.getRenderedImage(); 

		Rectangle sourceRegion = new Rectangle(0, 0, im.getWidth(), im.getHeight());
		int sourceXSubsampling = 1, sourceYSubsampling = 1;
		int[] sourceBands = null;
		
		if (param != null){
			if (param.getSourceRegion() != null)
				sourceRegion = sourceRegion.intersection(param.getSourceRegion());
			sourceXSubsampling = param.getSourceXSubsampling();
			sourceYSubsampling = param.getSourceYSubsampling();
			sourceBands = param.getSourceBands();
			int subsampleXOffset = param.getSubsamplingXOffset();
			int subsampleYOffset = param.getSubsamplingYOffset();
			// The subsampling offsets move the region origin and shrink it by the same amount, so
			// its far edge stays fixed.
			sourceRegion.x += subsampleXOffset;
			sourceRegion.y += subsampleYOffset;
			sourceRegion.width -= subsampleXOffset;
			sourceRegion.height -= subsampleYOffset;
		}
		
		int width = sourceRegion.width;
		int height = sourceRegion.height;

		// getData keeps the image's coordinates. createChild then moves the region origin to (0,0)
		// and applies sourceBands.
		Raster imRas = im.getData(sourceRegion);
		
		// This is the band count before band selection, which the source bands are checked against.
		int numBands = imRas.getNumBands();
		if (sourceBands != null) {
		    for (int i = 0; i < sourceBands.length; i++) {
			if (sourceBands[i] >= numBands) {
			    throw new IllegalArgumentException("bad band!");
			}
		    }
		}
		imRas = imRas.createChild(sourceRegion.x, sourceRegion.y, width, height, 0, 0, sourceBands);
		// Only 1 band after the selection is accepted below.
		numBands = imRas.getNumBands();

		// Rounds up: 101 columns with subsampling 2 give 51.
		width = (width + sourceXSubsampling - 1)/sourceXSubsampling;
		height = (height + sourceYSubsampling - 1)/sourceYSubsampling;
		
		if (numBands != 1){
			throw new IIOException("Image must be grayscale!");
		}
		int dataType = imRas.getDataBuffer().getDataType();
		if(dataType != DataBuffer.TYPE_USHORT){
			throw new IIOException("The resolution of the image must be 16 bit!");
		}
		
		try
		{		
			IIOMetadata imd = image.getMetadata(); // get the metadata of the input image (if available)
			PcoIIOMetadata metadata = null;
			if (imd != null){		
				// fill the prepared metadata structure with the relevant information
				ImageTypeSpecifier type = ImageTypeSpecifier.createFromRenderedImage(im);
				metadata = (PcoIIOMetadata) convertImageMetadata(imd, type, null);
			}

			// The stream is marked at the image start so the header pass can return to it later.
			output.mark();  // storing the file start to return to it later
			
			byte[] signature = new byte[4]; // file signature: "PCO-"
			signature[0] = 'P';
			signature[1] = 'C';
			signature[2] = 'O';
			signature[3] = '-';
			output.write(signature);
			
			int HEADER_SIZE = 1024;
			// Example: 640 x 480 gives 1024 + 614400 = 615424. The result is an int.
			int filesize = HEADER_SIZE + width * height * 2; // header + uncompressed 16 bit pixel data
			int lookup = 1;	 
			int doubleShutter = 0;
			// Written little-endian, this puts the bytes 'D', 'S', 0, 0 in the file.
			if ((metadata != null) && (metadata.getBildStruct().isDouble))
				doubleShutter = 'D' | ('S' << 8);
			
			// writing the header of the .b16 file
			output.writeInt(filesize);   // HEADER_SIZE + data size
			output.writeInt(HEADER_SIZE); // HEADER_SIZE
			output.writeInt(width);         // width
			output.writeInt(height);        // height
			output.writeInt(lookup);    // lookup code 
			output.writeInt(doubleShutter);     // double shutter mode
			
			// reset pops the earlier mark. The fresh mark below is what the reset after the
			// metadata returns to.
			output.reset(); // resetting the image stream pointer to the stream start
			output.mark(); // marking the file start again
			
			// Only 28 of the first 128 bytes were written; the position lands at byte 128 either
			// way.
			output.skipBytes(128); // skipping the .b16 header (was written before)
			
			if(metadata == null){
				// 128 + 896 = 1024, so pixel data starts right after the header.
				output.skipBytes(896);
			} else {
				BildStruct bildStruct = metadata.getBildStruct();
							
				// writing the metadata according to the .b16 specification
				
				// the image timestamp (16 bytes)
				Systemtime timestamp = bildStruct.time;
				output.writeShort(timestamp.year);
				output.writeShort(timestamp.month);
				output.writeShort(timestamp.dayOfWeek);
				output.writeShort(timestamp.day);
				output.writeShort(timestamp.hour);
				output.writeShort(timestamp.minute);
				output.writeShort(timestamp.second);
				output.writeShort(timestamp.milliseconds);
				
				output.writeInt(bildStruct.ticks);     // ticks
				
				output.writeInt(bildStruct.xRes); // image width
				output.writeInt(bildStruct.yRes); // image height
				
				// Only the low byte of each char is written by writeBytes. Longer text is cut to 40.
				String formatted = rightPadding(bildStruct.text, 40, (char)0).substring(0, 40); // padding text with zeros
				output.writeBytes(formatted);  // comment text (40 bytes)
				
				output.writeBoolean(bildStruct.isDouble);      // double timing mode
				output.writeBoolean(bildStruct.thisIsT0);  // this image is for reference B
				output.writeBoolean(bildStruct.weHaveT0);  // we have combined images
				
				output.write(0); // one filler byte
				
				// LUT values (40 bytes for the first slot)
				output.writeInt(bildStruct.bwMin); // image minimum grey level
				output.writeInt(bildStruct.bwMax); // image maximum grey level
				output.writeInt(bildStruct.bwLut); // used lookup table
				output.writeInt(bildStruct.rMin); // same for red...
				output.writeInt(bildStruct.rMax);
				output.writeInt(bildStruct.gMin);
				output.writeInt(bildStruct.gMax);
				output.writeInt(bildStruct.bMin);
				output.writeInt(bildStruct.bMax);
				output.writeInt(bildStruct.colLut); // used color lookup table
				if(bildStruct.isColor) 
					output.writeInt(1); // is color image
				else
					output.writeInt(0); // not a color image
				
				output.writeInt(bildStruct.version.getValue()); // metadata version
				
				// LUT values (40 bytes for the second slot)
				output.writeInt(bildStruct.bwMin2); // image minimum grey level
				output.writeInt(bildStruct.bwMax2); // image maximum grey level
				output.writeInt(bildStruct.bwLut2); // used lookup table
				output.writeInt(bildStruct.rMin2); // same for red...
				output.writeInt(bildStruct.rMax2);
				output.writeInt(bildStruct.gMin2);
				output.writeInt(bildStruct.gMax2);
				output.writeInt(bildStruct.bMin2);
				output.writeInt(bildStruct.bMax2);
				output.writeInt(bildStruct.colLut2); // used color lookup table
								
				output.writeBoolean(bildStruct.alignUpper); // data aligned to the upper bit
				output.write(new byte[3]); // three filler bytes
				
				// gamma LUT values for both slots (32 bytes)
				output.writeDouble(bildStruct.gammaLut);  // gamma LUT exponent
				output.writeDouble(bildStruct.gammaLutC); // gamma LUT linear factor
				output.writeDouble(bildStruct.gammaLut2);  // gamma LUT exponent (second slot)
				output.writeDouble(bildStruct.gammaLutC2); // gamma LUT linear factor (second slot)
				
				output.writeInt(bildStruct.colorPatternType.getValue()); // camera's color pattern type

				output.writeInt(bildStruct.bitRes); // total bit resolution of image
				
				output.writeDouble(bildStruct.dSaturation); // double precision saturation
				output.writeInt(bildStruct.iSaturation); // 32 bit integer saturation
				output.writeInt(bildStruct.vibrance); // vibrance
				output.writeInt(bildStruct.colorTemp); // color temperature
				output.writeInt(bildStruct.colorTint); // color tint
				output.writeInt(bildStruct.contrast); // contrast
				output.writeInt(bildStruct.gamma); // gamma
				
				// sRGB color correction coefficients matrix (72 bytes)
				SRGBColorCorrectionCoefficients coeffs = bildStruct.colorCoeff;
				output.writeDouble(coeffs.a11);
				output.writeDouble(coeffs.a12);
				output.writeDouble(coeffs.a13);
				output.writeDouble(coeffs.a21);
				output.writeDouble(coeffs.a22);
				output.writeDouble(coeffs.a23);
				output.writeDouble(coeffs.a31);
				output.writeDouble(coeffs.a32);
				output.writeDouble(coeffs.a33);
				
				output.writeInt(bildStruct.timestampPosition.getValue()); // image timestamp position
				
				if(bildStruct.hasMetaData == false) // no metadata flag
					output.writeShort(0);
				else
					output.writeShort(1); // metadata flag set
					
				output.writeShort(bildStruct.sensorConvFactor); // A/D sensor conversion factor
				output.writeShort(bildStruct.cameraType.getValue()); 	// camera type
				output.writeShort(bildStruct.darkOffset); // dark offset value
				
				// entering the image counter, saving the digits in writing order (BCD format)
				long remaining = bildStruct.imageCounter;
				byte pair = -1, encoded = -1;
				for (int i = 0; i < 4; i++){
					// Least significant digit pair comes first: 12345678 gives 0x78, 0x56, 0x34,
					// 0x12. Digits beyond the eighth are dropped.
					pair = (byte) (remaining % 100);
					// the first digit is the high-nibble (bits 4-7)
					encoded = (byte)( ((byte)(pair / 10)) << 4);
					// the second digit goes low-nibble (bits 0-3)
					encoded += (byte)(pair % 10);
					// write(int) keeps the low 8 bits, so a byte that overflowed to a negative
					// value still carries the right nibbles. For 99, 0x90 + 9 is written as 0x99.
					output.write(encoded);
					
					remaining /= 100;			
				}
							
				// entering the image timestamp, saving the digits in writing order (BCD format)
				remaining = bildStruct.imageTimeUs;
				pair = -1;
				encoded = -1;
				// Three pairs cover six digits: 123456 gives 0x56, 0x34, 0x12.
				for (int i = 0; i < 3; i++){
					pair = (byte) (remaining % 100);
					encoded = (byte)( ((byte)(pair / 10)) << 4);
					encoded += (byte)(pair % 10);
					output.write(encoded);
					remaining /= 100;			
				}
				output.write(bildStruct.imageTimeStatus.getValue());
				
				output.writeShort(bildStruct.exposureTimebase.getValue()); // exposure time base
				output.writeShort(bildStruct.sensorTemperature);
				// The long fields are cast to int here and below, so only their low 32 bits are
				// stored.
				output.writeInt((int) bildStruct.exposureTime);
				output.writeInt((int) bildStruct.framerateMilliHz);
				output.writeByte(bildStruct.binningX);  // camera binning x
				output.writeByte(bildStruct.binningY);  // camera binning y
				output.writeByte(bildStruct.triggerMode.getValue()); // trigger mode
				output.writeByte(bildStruct.cameraSyncMode.getValue()); // camera synchronization mode

				output.writeInt((int) bildStruct.sensorReadoutFrequency);
				output.writeInt((int) bildStruct.cameraSerialNo);
				output.writeByte(bildStruct.syncStatus.getValue()); // synchronization status
				output.writeByte(bildStruct.imageType.getValue());
				output.writeShort(bildStruct.colorPattern); 		// color pattern of the sensor
				output.writeShort(bildStruct.cameraSubtype.getValue());    // camera subtype id
				output.write(new byte[2]);			// two filler bytes
				output.writeInt((int) bildStruct.eventNumber); 		// event number
				output.writeShort(bildStruct.imageSizeXoffset);   // image size x offset
				output.writeShort(bildStruct.imageSizeYoffset); 	// image size y offset
				
				// 64 filler bytes
				for (int i = 0; i < 64; i++)
					output.write(0);

				output.writeInt((int) bildStruct.compression); // scheme of lossless compression
				output.writeInt((int) bildStruct.compressionVersion); // version of used lossless compression scheme
				output.writeInt((int) bildStruct.predictorStart);
				output.writeInt((int) bildStruct.randomStart);
				output.writeInt((int) bildStruct.randomIndex);
				output.writeInt(bildStruct.diffToT0);				

				// Whatever the metadata actually wrote, the pixel data starts at exactly byte
				// 1024.
				output.reset(); // go back to the file start and skip the whole header
				output.skipBytes(HEADER_SIZE);
			}
			
			// write out the pixel data, as described in PcoImageFormat 
			int rowLength = width * numBands;
			int xSkip = sourceXSubsampling * numBands;
			
			int[] pixels = imRas.getPixels(0, 0, sourceRegion.width, 1, (int[]) null );
			short[] row = new short[rowLength]; // for one image line
			
			for (int y = 0; y < sourceRegion.height; y += sourceYSubsampling)
			{
				imRas.getPixels(0, y, sourceRegion.width, 1, pixels);
				
				int count = 0; 
				for (int x = 0; x < sourceRegion.width; x += xSkip)
				{ 
					// Unsigned 16-bit samples keep their low 16 bits in the short, and writeShorts
					// stores them little-endian.
					row[count++] = (short) pixels[x];
				}
				
				output.writeShorts(row, 0, width * numBands);
			}

			output.flush();
		} catch (IOException e) {
			// IIOExceptions from the checks above are thrown before this block and are not
			// wrapped.
			throw new IIOException("I/O error!", e);
		}
	}
	
	////////////////// PRIVATE HELPER METHODS /////////////////////////
	/**
	 * Pads the word on the right with the character ch up to the given length.
	 */
	private String rightPadding(String word, int length, char ch) {
		// Recurses once per missing char, up to 40 levels here.
		return (length > word.length()) ? rightPadding(word + ch, length, ch) : word;
	}
}
