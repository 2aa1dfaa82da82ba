package com.inet.pdfview.colorspace;

/**
 *
 * This enum defines standard illuminants in the 1931 CIE XYZ coordinates. They are multiples of the value
 * of the Y coordinate and may need to be scaled to match a specific white point.
 *
 *
 */
public enum StandardIlluminant {
	ILLUMINANT_D50(0.964296, 1.000000, 0.825100), //
	ILLUMINANT_D55(0.33411, 0.34877), //
	ILLUMINANT_D65(0.31382, 0.331000), //
	ILLUMINANT_D75(0.299680, 0.317400);

	private final double valueOfX;
	private final double valueOfY;
	private final double valueOfZ;

	private StandardIlluminant(double valX, double valY, double valZ) {
		valueOfX = valX;
		valueOfY = valY;
		valueOfZ = valZ;
	}

	/**
	 * Builds the white point from xy chromaticity with Y fixed at 1. For D65, X = 0.31382/0.331 ≈
	 * 0.948 and Z = 0.35518/0.331 ≈ 1.073.
	 */
	private StandardIlluminant(double x, double y) {
		valueOfY = 1;
		valueOfX = x * valueOfY / y;
		valueOfZ = (1 - x - y) * valueOfY / y;
	}

	/**
	 * A new array is returned on each call, with values narrowed to float precision.
	 */
	float[] getXYZAsArray() {
		return new float[] { (float) valueOfX, (float) valueOfY, (float) valueOfZ };
	}

	double getX() {
		return valueOfX;
	}

	double getY() {
		return valueOfY;
	}

	double getZ() {
		return valueOfZ;
	}
}
