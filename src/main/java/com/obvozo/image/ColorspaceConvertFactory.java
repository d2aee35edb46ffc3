/*
 * Maps a pair of source and output color models to a ColorspaceConvert. Equal models get a
 * pass-through, and RGB and YCbCr get the matching converter in either direction. Any other pair
 * leaves the converter null, which throws an InvalidParameterException naming both models.
 */
package com.obvozo.image;

import com.obvozo.frameData.FrameInfo.eColorModel;

import java.security.InvalidParameterException;

public class ColorspaceConvertFactory {
	
	public static ColorspaceConvert makeConverter(eColorModel sourceColorModel, eColorModel outputColorModel) {
		ColorspaceConvert converter = null;
		
		// A null model on either side skips conversion and yields a pass-through instead of
		// failing.
		if (null != sourceColorModel && null != outputColorModel) {
			if (eColorModel.kColorModelRGB == sourceColorModel) {
				if (eColorModel.kColorModelRGB == outputColorModel) {
					converter = new ColorspaceConverterPassThrough();
				} else if (eColorModel.kColorModelYCbCr == outputColorModel) {
					converter = new ColorspaceConverterRGBAtoYCbCr();
				}
			} else if (eColorModel.kColorModelYCbCr == sourceColorModel) {
				if (eColorModel.kColorModelYCbCr == outputColorModel) {
					converter = new ColorspaceConverterPassThrough();
				} else if (eColorModel.kColorModelRGB == outputColorModel) {
					converter = new ColorspaceConverterYCbCrtoRGBA();
				}
			}
		} else {
			converter = new ColorspaceConverterPassThrough();
		}
		
		if (null == converter)
			throw new InvalidParameterException("Invalid parameter unknown color model " + sourceColorModel + " to " + outputColorModel);
		
		return converter; 
	}

}
