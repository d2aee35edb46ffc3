/*
 * Returns the given frame buffer unchanged, for when no color conversion is needed.
 */
package com.obvozo.image;

import com.obvozo.frameData.FrameBuffer;

class ColorspaceConverterPassThrough implements ColorspaceConvert {

	@Override
	public FrameBuffer execute(FrameBuffer frameBuffer) {
		return frameBuffer;
	}

}
