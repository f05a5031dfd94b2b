package de.pridatec.sdk;

/**
 * The 3x3 sRGB color correction matrix of the B16 struct, row by row.
 */
public class SRGBColorCorrectionCoefficients {
	public double a11;
	public double a12;
	public double a13;
	public double a21;
	public double a22;
	public double a23;
	public double a31;
	public double a32;
	public double a33;
}
