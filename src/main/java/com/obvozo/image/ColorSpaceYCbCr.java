/*
 * Converts colors between normalized RGB, YCbCr and CIE XYZ using 3x3 matrices built from a set of
 * ITU primaries, a white point and luma weights. Callers get an instance from
 * createColorSpaceYCbCr, which picks an ITU_Rec from the frame size. It builds the four matrices
 * once with creatConversionMatrices and caches the instance per ITU_Rec in a static array. Each
 * conversion clamps its input to the source space's range, multiplies by the matching matrix, then
 * clamps the result to the target range.
 */
package com.obvozo.image;

import com.obvozo.utility.TriMatrix;

import java.awt.color.ColorSpace;

public class ColorSpaceYCbCr extends ColorSpace {

	private static final long serialVersionUID = 1L;
	
	public static final int	COMPONENT_COUNT = 3;
	
	/**
	 * Each constant holds CIE xy chromaticities for the white point and the red, green and blue
	 * primaries, plus optional red and green luma weights. NaN weights mean the weights are later
	 * derived from the primaries.
	 */
	public enum ITU_Rec {
		REC601_STANDARD	(0.3127, 0.329, 0.64, 0.330, 0.290, 0.600, 0.150, 0.060, 0.299, 0.587),
		REC601_525		(0.3127, 0.329, 0.63, 0.340, 0.310, 0.595, 0.155, 0.070, Double.NaN, Double.NaN),
		REC601_625		(0.3127, 0.329, 0.64, 0.330, 0.290, 0.600, 0.150, 0.060, Double.NaN, Double.NaN),
		REC709			(0.3127, 0.329, 0.64, 0.330, 0.300, 0.600, 0.150, 0.060, Double.NaN, Double.NaN),
		REC2020			(0.3127, 0.329, 0.708, 0.292, 0.170, 0.797, 0.131, 0.046, Double.NaN, Double.NaN);
		
		public static final int SIZE = values().length;

		public final double whiteCIEx, whiteCIEy, whiteCIEz;
		public final double redCIEx, greenCIEx, blueCIEx;
		public final double redCIEy, greenCIEy, blueCIEy;
		public final double redCIEz, greenCIEz, blueCIEz;
		public final double lumaRed, lumaGreen, lumaBlue;

		/**
		 * Each z is derived as 1 - x - y, and lumaBlue as 1 - lumaGreen - lumaRed, so NaN weights
		 * make all three luma values NaN. For REC601_STANDARD, lumaBlue = 1 - 0.587 - 0.299 =
		 * 0.114.
		 */
		private ITU_Rec(double cieXwhite, double cieYwhite, double cieXred, double cieYred, double cieXgreen, double cieYgreen,
						double cieXblue, double cieYblue, double lumaRed, double lumaGreen) {
			this.whiteCIEx = cieXwhite;
			this.whiteCIEy = cieYwhite;
			this.whiteCIEz = 1.0 - cieXwhite - cieYwhite;
			
			this.redCIEx = cieXred;
			this.greenCIEx = cieXgreen;
			this.blueCIEx = cieXblue;
			
			this.redCIEy = cieYred;
			this.greenCIEy = cieYgreen;
			this.blueCIEy = cieYblue;
			
			this.redCIEz = 1.0 - cieXred - cieYred;
			this.greenCIEz = 1.0 - cieXgreen - cieYgreen;
			this.blueCIEz = 1.0 - cieXblue - cieYblue;
			
			this.lumaRed = lumaRed;
			this.lumaGreen = lumaGreen;
			this.lumaBlue = 1.0 - lumaGreen - lumaRed;
			
		}
		
		public double[] getLumaCoefficients() {
			return new double[] {lumaRed, lumaGreen, lumaBlue};
		}
		
		public double[] getWhiteReference() {
			return new double[] {whiteCIEx, whiteCIEy, whiteCIEz};
		}
		
		/**
		 * Columns are red, green and blue, and rows are the x, y and z chromaticities.
		 */
		public TriMatrix getPrimaryColors() {
			return new TriMatrix(redCIEx, greenCIEx, blueCIEx, redCIEy, greenCIEy, blueCIEy, redCIEz, greenCIEz, blueCIEz);
		}
	};
	
	/**
	 * Indexed by ITU_Rec ordinal and filled lazily by createColorSpaceYCbCr, so each
	 * recommendation's matrices are computed once and later calls return the same instance.
	 */
	private static ColorSpaceYCbCr [] colorSpaceYCbCrITU_Recs = new ColorSpaceYCbCr[ITU_Rec.SIZE];
	
	/**
	 * Ordinal of the ITU_Rec this instance was built from.
	 */
	private int typeYCbCr;

	private final TriMatrix convertYCbCrToRGB;
	private final TriMatrix convertRGBToYCbCr;
	private final TriMatrix convertYCbCrToXYZ;
	private final TriMatrix convertXYZToYCbCr;

	/**
	 * Chooses by width first. Below 1000, it picks REC601_525 when the height is at most 486 and
	 * REC601_625 otherwise. Below 3840 it picks REC709, and anything wider gets REC2020. For
	 * example, 720x480 gives REC601_525, 720x576 gives REC601_625, 1920x1080 gives REC709 and
	 * 3840x2160 gives REC2020.
	 */
	public static ColorSpaceYCbCr createColorSpaceYCbCr(int frameWidth, int frameHeight) {
		ITU_Rec rec = null;
		if (1000 > frameWidth) {
			if (486 >= frameHeight)
				rec = ITU_Rec.REC601_525;
			else
				rec = ITU_Rec.REC601_625;
		} else if (3840 > frameWidth) {
			rec = ITU_Rec.REC709;
		} else {
			rec = ITU_Rec.REC2020;
		}
		
		int ordinal = rec.ordinal();
		ColorSpaceYCbCr colorSpace = null;
		
		if (null == colorSpaceYCbCrITU_Recs[ordinal]) {
			double [] lumaCoefficients = rec.getLumaCoefficients();
			double [] whiteReference = rec.getWhiteReference();
			TriMatrix primaryColors = rec.getPrimaryColors();
			TriMatrix [] conversionMatrices = creatConversionMatrices(lumaCoefficients, whiteReference, primaryColors);
			colorSpace = new ColorSpaceYCbCr(ordinal, conversionMatrices[0], conversionMatrices[1], conversionMatrices[2], conversionMatrices[3]);
			colorSpaceYCbCrITU_Recs[ordinal] = colorSpace;
		} else {
			colorSpace = colorSpaceYCbCrITU_Recs[ordinal];
		}
		return colorSpace;
	}

	/**
	 * The four matrices are expected as one consistent set, in the slot order that
	 * creatConversionMatrices returns.
	 */
	protected ColorSpaceYCbCr(int typeYCbCr, TriMatrix convertYCbCrToRGB, TriMatrix convertRGBToYCbCr, TriMatrix convertYCbCrToXYZ, TriMatrix convertXYZToYCbCr) {
		super(TYPE_YCbCr, COMPONENT_COUNT);
		this.typeYCbCr = typeYCbCr;
		this.convertYCbCrToRGB = convertYCbCrToRGB;
		this.convertRGBToYCbCr = convertRGBToYCbCr;
		this.convertYCbCrToXYZ = convertYCbCrToXYZ;
		this.convertXYZToYCbCr = convertXYZToYCbCr;
	}
	
	public int getTypeYCbCr() {
		return typeYCbCr;
	}

	/**
	 * These bounds match the clamping done by formatY and formatCbCr.
	 */
	@Override
	public float getMinValue(int component) {
		switch (component) {
			case 0: return 0.0f;
			case 1: case 2: return -0.5f;
			default: throw new IllegalArgumentException("Component index out of range: " + component);
		}
	}

	@Override
	public float getMaxValue(int component) {
		switch (component) {
			case 0: return 1.0f;
			case 1: case 2: return 0.5f;
			default: throw new IllegalArgumentException("Component index out of range: " + component);
		}
	}

	/**
	 * Multiplies the clamped RGB by the first matrix row only, which holds the luma weights, so no
	 * Cb or Cr is computed.
	 */
	public double getLumaFromRGB(double[] colorValueRGB) {
		return formatY(convertRGBToYCbCr.multiplyByRow(0, formatRGB(colorValueRGB)));
	}
	
	/**
	 * Clamping the input first means decoded values slightly out of range, such as a negative Y,
	 * still map into valid RGB.
	 */
	public double[] toRGB(double[] colorValueYCbCr) {
		return formatRGB(convertYCbCrToRGB.multiply(formatYCbCr(colorValueYCbCr)));
	}

	@Override
	public float[] toRGB(float[] colorValueYCbCr) {
		return formatRGB(convertYCbCrToRGB.multiply(formatYCbCr(colorValueYCbCr)));
	}

	public double[] fromRGB(double[] colorValueRGB) {
		return formatYCbCr(convertRGBToYCbCr.multiply(formatRGB(colorValueRGB)));
	}

	@Override
	public float[] fromRGB(float[] colorValueRGB) {
		return formatYCbCr(convertRGBToYCbCr.multiply(formatRGB(colorValueRGB)));
	}

	public double[] toCIEXYZ(double[] colorValueYCbCr) {
		return formatXYZ(convertYCbCrToXYZ.multiply(formatYCbCr(colorValueYCbCr)));
	}

	@Override
	public float[] toCIEXYZ(float[] colorValueYCbCr) {
		return formatXYZ(convertYCbCrToXYZ.multiply(formatYCbCr(colorValueYCbCr)));
	}
	
	public double[] fromCIEXYZ(double[] colorValueXYZ) {
		return formatYCbCr(convertXYZToYCbCr.multiply(formatXYZ(colorValueXYZ)));
	}

	@Override
	public float[] fromCIEXYZ(float[] colorValueXYZ) {
		return formatYCbCr(convertXYZToYCbCr.multiply(formatXYZ(colorValueXYZ)));
	}

	/**
	 * Returns a new array rather than clamping in place, so the caller's array is left unchanged.
	 */
	public static double[] formatYCbCr(double[] colorValueYCbCr) {
		return new double[] {formatY(colorValueYCbCr[0]), formatCbCr(colorValueYCbCr[1]), formatCbCr(colorValueYCbCr[2])};
	}

	public static float[] formatYCbCr(float[] colorValueYCbCr) {
		return new float[] {formatY(colorValueYCbCr[0]), formatCbCr(colorValueYCbCr[1]), formatCbCr(colorValueYCbCr[2])};
	}
	
	public static double[] formatRGB(double[] colorValueRGB) {
		return new double[] {formatRGB(colorValueRGB[0]), formatRGB(colorValueRGB[1]), formatRGB(colorValueRGB[2])};
	}

	public static float[] formatRGB(float[] colorValueRGB) {
		return new float[] {formatRGB(colorValueRGB[0]), formatRGB(colorValueRGB[1]), formatRGB(colorValueRGB[2])};
	}

	public static double[] formatXYZ(double[] colorValueXYZ) {
		return new double[] {formatXYZ(colorValueXYZ[0]), formatXYZ(colorValueXYZ[1]), formatXYZ(colorValueXYZ[2])};
	}

	public static float[] formatXYZ(float[] colorValueXYZ) {
		return new float[] {formatXYZ(colorValueXYZ[0]), formatXYZ(colorValueXYZ[1]), formatXYZ(colorValueXYZ[2])};
	}

	public static double formatY(double colorValueY) {
		if (colorValueY < 0.0)
			return 0.0;
		else if (colorValueY > 1.0)
			return 1.0;
		else
			return colorValueY;
	}

	public static float formatY(float colorValueY) {
		if (colorValueY < 0.0f)
			return 0.0f;
		else if (colorValueY > 1.0f)
			return 1.0f;
		else
			return colorValueY;
	}

	public static double formatCbCr(double colorValueC) {
		if (colorValueC < -0.5)
			return -0.5;
		else if (colorValueC > 0.5)
			return 0.5;
		else
			return colorValueC;
	}

	public static float formatCbCr(float colorValueC) {
		if (colorValueC < -0.5f)
			return -0.5f;
		else if (colorValueC > 0.5f)
			return 0.5f;
		else
			return colorValueC;
	}

	public static double formatRGB(double colorValueRGB) {
		if (colorValueRGB < 0.0)
			return 0.0;
		else if (colorValueRGB > 1.0)
			return 1.0;
		else
			return colorValueRGB;
	}

	public static float formatRGB(float colorValueRGB) {
		if (colorValueRGB < 0.0f)
			return 0.0f;
		else if (colorValueRGB > 1.0f)
			return 1.0f;
		else
			return colorValueRGB;
	}

	public static double formatXYZ(double colorValueXYZ) {
		if (colorValueXYZ < 0.0)
			return 0.0;
		else if (colorValueXYZ > 1.0)
			return 1.0;
		else
			return colorValueXYZ;
	}

	public static float formatXYZ(float colorValueXYZ) {
		if (colorValueXYZ < 0.0f)
			return 0.0f;
		else if (colorValueXYZ > 1.0f)
			return 1.0f;
		else
			return colorValueXYZ;
	}

	/**
	 * Returns YCbCr to RGB, RGB to YCbCr, YCbCr to XYZ and XYZ to YCbCr in slots 0 to 3, the order
	 * the constructor takes them.
	 */
	public static TriMatrix[] creatConversionMatrices(double[] lumaCoefficients, double[] whiteReference, TriMatrix primaryColors) {
		TriMatrix[] result = new TriMatrix[4];
		
		//  Create conversion matrix from primary colors to CIEXYZ based on white reference point
		double[] temp = new double[] {whiteReference[0] / whiteReference[1], 1.0, whiteReference[2] / whiteReference[1]};
		// The white xyz divided by its y gives white XYZ with Y = 1. Solving primaryColors * s =
		// white for s gives the scale factor of each primary.
		temp = primaryColors.invert().multiply(temp[0], temp[1], temp[2]);
		TriMatrix convertRGBToXYZ = primaryColors.multiply(new TriMatrix(temp[0], temp[1], temp[2]));
		
		//  Determine luma coefficients and normalize if necessary
		if (!(Double.isNaN(lumaCoefficients[0]) || 
			  Double.isNaN(lumaCoefficients[1]) ||
			  Double.isNaN(lumaCoefficients[2]))) {
			// Explicit weights are used only when all three are numbers. Otherwise the Y row of
			// convertRGBToXYZ serves as the luma weights.
			temp = lumaCoefficients;
		} else {
			temp = convertRGBToXYZ.getRow(1);
		}
		
		// These scales make Cb reach 0.5 at pure blue and Cr reach 0.5 at pure red. With weights
		// 0.299, 0.587 and 0.114, tempCb = 0.5 / 0.886 ≈ 0.5643 and tempCr = 0.5 / 0.701 ≈ 0.7133.
		// That gives a Cb row of about (-0.1687, -0.3313, 0.5) and a Cr row of about (0.5,
		// -0.4187, -0.0813).
		double tempCb = 0.5 / (1.0 - temp[2]);
		double tempCr = 0.5 / (1.0 - temp[0]);
		// When the weights sum to 1, the Cb and Cr rows each sum to zero, so a grey with equal R,
		// G and B gets Cb = Cr = 0.
		TriMatrix convertRGBToYCbCr = new TriMatrix(temp[0], temp[1], temp[2],
													-tempCb * temp[0], -tempCb * temp[1], 0.5, 
													0.5, -tempCr * temp[1], -tempCr * temp[2]);
		TriMatrix convertYCbCrToRGB = convertRGBToYCbCr.invert();
		// The XYZ matrices are composed from the RGB ones, so all four stay consistent with each
		// other. convertRGBToXYZ takes (1, 1, 1) to the white point; it is applied after YCbCr to
		// RGB, and its inverse before RGB to YCbCr.
		TriMatrix convertYCbCrToXYZ = convertRGBToXYZ.multiply(convertYCbCrToRGB);
		TriMatrix convertXYZToYCbCr = convertRGBToYCbCr.multiply(convertRGBToXYZ.invert());
		
		result[0] = convertYCbCrToRGB;
		result[1] = convertRGBToYCbCr;
		result[2] = convertYCbCrToXYZ;
		result[3] = convertXYZToYCbCr;
		return result;
	}
}
