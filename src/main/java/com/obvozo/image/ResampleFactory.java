/*
 * Selects a Resample implementation for a source and output chroma sampling, using a pass-through
 * when the two already match.
 */
package com.obvozo.image;

import com.obvozo.frameData.FrameInfo.eSampling;

import java.security.InvalidParameterException;

public class ResampleFactory {
	
	/**
	 * 444 and 4444 are treated alike. A conversion between 422 and either of them is supported.
	 * Null on either side gives a pass-through, and anything else throws.
	 */
	public static Resample makeResampler(eSampling sourceSampling, eSampling outputSampling) {
		Resample resampler = null;

		// A pair with no matching branch leaves resampler null, which the check below turns into
		// an InvalidParameterException naming both samplings.
		if (null != sourceSampling && null != outputSampling) {
			if (eSampling.kSampling422 == sourceSampling) {
				if (eSampling.kSampling422 == outputSampling) {
					resampler = new ResamplerPassThrough();
				} else if (eSampling.kSampling444 == outputSampling || eSampling.kSampling4444 == outputSampling) {
					// Both 444 and 4444 targets get the same upsampler, whose output is marked
					// 444.
					resampler = new Resampler422to4444();
				}
			} else if (eSampling.kSampling444 == sourceSampling || eSampling.kSampling4444 == sourceSampling) {
				if (eSampling.kSampling444 == outputSampling || eSampling.kSampling4444 == outputSampling) {
					resampler = new ResamplerPassThrough();
				} else if (eSampling.kSampling422 == outputSampling) {
					resampler = new Resampler4444to422();
				}
			}
		} else {
			resampler = new ResamplerPassThrough();
		}
		
		if (null == resampler)
			throw new InvalidParameterException("Invalid parameter unknown resampling " + sourceSampling + " to " + outputSampling);
		
		return resampler;
	}

}
