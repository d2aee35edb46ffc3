/*
 * Converts a frame buffer to another chroma sampling and returns the resulting buffer.
 */
package com.obvozo.image;

import com.obvozo.frameData.FrameBuffer;

public interface Resample {
	
	public FrameBuffer execute(FrameBuffer frameBuffer);

}
