/*
 * Builds a new RGB frame buffer from a YCbCr one by reversing the RGB-to-YCbCr converter's
 * scaling. Each limited-range sample is normalized, converted through the ColorSpaceYCbCr chosen
 * for the frame size, and scaled to full-range RGB. Alpha is copied only when both buffers have
 * it.
 */
package com.obvozo.image;

import com.obvozo.frameData.FrameBuffer;
import com.obvozo.frameData.FrameInfo;
import com.obvozo.frameData.FrameInfo.eColorModel;

public class ColorspaceConverterYCbCrtoRGBA implements ColorspaceConvert {

	@Override
	public FrameBuffer execute(FrameBuffer frameBuffer) {
		FrameInfo srcFrameInfo = frameBuffer.getFrameInfo();
		FrameInfo dstFrameInfo = new FrameInfo(srcFrameInfo);
		dstFrameInfo.setColorModel(eColorModel.kColorModelRGB);
	
		FrameBuffer convertedFrameBuffer = FrameBuffer.createFrameBuffer(dstFrameInfo, frameBuffer.getFrameBufferRequirements());

		int [][] yData = frameBuffer.Y();
		int [][] cbData = frameBuffer.Cb();
		int [][] crData = frameBuffer.Cr();
		int [][] aDataSrc = frameBuffer.A();
		
		int [][] rData = convertedFrameBuffer.R();
		int [][] gData = convertedFrameBuffer.G();
		int [][] bData = convertedFrameBuffer.B();
		int [][] aDataDst = convertedFrameBuffer.A();

		ColorSpaceYCbCr colorSpace = ColorSpaceYCbCr.createColorSpaceYCbCr(srcFrameInfo.getWidth(), srcFrameInfo.getHeight());
		double [] yCbCr = new double[3];

		// The input's bit depth sets the limited range, for example 16 to 235 for Y at 8 bits.
		int shift = srcFrameInfo.getBitsPerComponent() - 8;
		int yMin, yMax, cbcrMin, cbcrMax;
		yMin = 16 << shift;
		yMax = 235 << shift;
		cbcrMin = 16 << shift;
		cbcrMax = 240 << shift;

		int rgbMin, rgbMax;
		rgbMin = 0;
		rgbMax = (1 << (dstFrameInfo.getBitsPerComponent())) - 1;

		double [] rgb;
		
		int width = srcFrameInfo.getWidth();
		int height = srcFrameInfo.getHeight();
		
		for (int line = 0; height > line; ++line) {
			for (int pixel = 0; width > pixel; ++pixel) {
				// At 8 bits, Y = 235 gives 1.0 and Cb = 128 gives 112 / 224 - 0.5 = 0. Samples
				// below 16 give negative values, which toRGB clamps before converting.
				yCbCr[0] = (double)(yData[line][pixel] - yMin); yCbCr[0] /= (yMax - yMin);
				yCbCr[1] =  (double)(cbData[line][pixel] - cbcrMin); yCbCr[1] /= (cbcrMax - cbcrMin); yCbCr[1] -= 0.5;
				yCbCr[2] =  (double)(crData[line][pixel] - cbcrMin); yCbCr[2] /= (cbcrMax - cbcrMin); yCbCr[2] -= 0.5;
				
				rgb = colorSpace.toRGB(yCbCr);
 				
				// toRGB has already clamped each channel to 0 to 1, so results stay within 0 to
				// rgbMax. Truncation turns 1.0 into 255 at 8 bits.
				rData[line][pixel] = (int)(rgbMin + rgb[0] * (rgbMax - rgbMin));
				gData[line][pixel] = (int)(rgbMin + rgb[1] * (rgbMax - rgbMin));
				bData[line][pixel] = (int)(rgbMin + rgb[2] * (rgbMax - rgbMin));
				if (null != aDataSrc && null != aDataDst) {
					aDataDst[line][pixel] = aDataSrc[line][pixel];
				}
			}
		}
		
		return convertedFrameBuffer;
	}

}
