/*
 * Converts a frame buffer to another color model and returns the resulting buffer.
 */
package com.obvozo.image;

import com.obvozo.frameData.FrameBuffer;

public interface ColorspaceConvert {

	FrameBuffer execute(FrameBuffer frameBuffer);

}
