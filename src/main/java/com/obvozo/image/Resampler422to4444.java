/*
 * Upsamples 4:2:2 YCbCr to full chroma resolution by repeating each chroma sample across two
 * horizontal pixels. Luma is copied as is, and alpha is taken from the source or filled with full
 * opacity.
 */
package com.obvozo.image;

import com.obvozo.frameData.FrameBuffer;
import com.obvozo.frameData.FrameInfo;
import com.obvozo.frameData.FrameInfo.eSampling;

class Resampler422to4444 implements Resample {

	@Override
	public FrameBuffer execute(FrameBuffer frameBuffer) {
		FrameInfo srcFrameInfo = frameBuffer.getFrameInfo();
		FrameInfo dstFrameInfo = new FrameInfo(srcFrameInfo);
		// The output is always marked kSampling444, even when the factory was asked for 4444.
		dstFrameInfo.setSampling(eSampling.kSampling444);	

		FrameBuffer resampledFrameBuffer = FrameBuffer.createFrameBuffer(dstFrameInfo, frameBuffer.getFrameBufferRequirements());

		int [][] yDataSrc = frameBuffer.Y();
		int [][] cbDataSrc = frameBuffer.Cb();
		int [][] crDataSrc = frameBuffer.Cr();
		int [][] alphaSrc = frameBuffer.A();

		int [][] yDataDst = resampledFrameBuffer.Y();
		int [][] cbDataDst = resampledFrameBuffer.Cb();
		int [][] crDataDst = resampledFrameBuffer.Cr();
		int [][] alphaDst = resampledFrameBuffer.A();
		
		int width = srcFrameInfo.getWidth();
		int height = srcFrameInfo.getHeight();
				
		for (int line = 0; height > line; ++line) {
			for (int pixel = 0; width > pixel; ++pixel) {
				yDataDst[line][pixel] = yDataSrc[line][pixel];
				// The unsigned shift halves the index, so pixels 4 and 5 both read chroma column
				// 2.
				cbDataDst[line][pixel] = cbDataSrc[line][pixel >>> 1];
				crDataDst[line][pixel] = crDataSrc[line][pixel >>> 1];
				if (null != alphaDst) {
					// With no source alpha, each pixel gets the maximum sample value, such as 255
					// at 8 bits.
					alphaDst[line][pixel] = null != alphaSrc ? alphaSrc[line][pixel] : (1 << dstFrameInfo.getBitsPerComponent()) - 1; 
				}
			}
		}
		
		return resampledFrameBuffer;
	}

}
