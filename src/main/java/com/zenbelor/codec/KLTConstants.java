/*
 * Constants shared by the codec: the header string a file must begin with, image-type codes, band
 * indices, Huffman channel numbers, and the scale and quantizer factors used to rebuild
 * coefficients.
 */
package com.zenbelor.codec;

 /**
 Constantes compartidas por el codec KLT.
*/
public interface KLTConstants {
	public static final String FORMAT_STRING = "KLT 1.0 - (u)2004, Alex Sample.";
	
	public static final int QUALITY_LOW = 25;
	public static final int QUALITY_GOOD = 50;
	public static final int QUALITY_BETTER = 75;
	public static final int QUALITY_BEST = 100;
	
	/**
	 * Read from bits 2..1 of the header flag byte, so only 0 to 3 can come from a file.
	 */
	public static final byte IMAGE_GRAY = 0;
	public static final byte IMAGE_RGB = 2; 
	public static final byte IMAGE_YCrCb = 3;
	public static final byte IMAGE_DEFAULT = -1;
	
	public static final int GRAY  = 0x0;
	
	public static final int RED   = 0x0;
	public static final int GREEN = 0x1;
	public static final int BLUE  = 0x2;
	
	public static final int AXIS_Y  = 0x0;
	public static final int AXIS_Cr = 0x1;
	public static final int AXIS_Cb = 0x2;
	
	/**
	 * Symbol 0 on an AC channel ends a block; other symbols hold a zero run in the high nibble and
	 * a bit count in the low one.
	 */
	public static final int EOB = 0x0;
	public static final int DC_CHANNEL = 0x4;
	public static final int AC_CHANNEL_BASE = 0x0;
	
	public static final double FRACTION_MULTIPLIER = 200.0D;	
	public static final double KLT_COEFF_MULTIPLIER= 100.0D;
	
	/**
	 * AC value times this over 1.01^index times quality: 1.0 at index 0, quality 50 gives 1600.
	 */
	public static final double AC_QUANTIZER = 80000.0;
	public static final double DC_QUANTIZER = 10.0;
	
	public static final double AC_QUANTIZER_FACTOR = 1.01;
	public static final double AC_QUANTIZER_CrCb = 200000.0;
	
	public static final double LOG_2 = Math.log(2.0);
	
	public static final int subsampling_x = 2;
	public static final int subsampling_y = 2;
	
}
