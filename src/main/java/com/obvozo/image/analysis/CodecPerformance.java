/*
 * Common contract for comparing a reference frame with a decoded frame, giving an image and
 * numeric results.
 */
package com.obvozo.image.analysis;

import com.obvozo.frameData.FrameBuffer;

import java.util.ArrayList;

public interface CodecPerformance {
	public FrameBuffer      measure(FrameBuffer reference_image,
							FrameBuffer decoded_image);

	public ArrayList<Double>  resultsList();
}
