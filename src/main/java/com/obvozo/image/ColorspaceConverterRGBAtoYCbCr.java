/*
 * Builds a new YCbCr frame buffer from an RGB one, pixel by pixel, through the ColorSpaceYCbCr
 * chosen for the frame size. Alpha is copied only when both buffers have it.
 */
package com.obvozo.image;

import com.obvozo.frameData.FrameBuffer;
import com.obvozo.frameData.FrameInfo;
import com.obvozo.frameData.FrameInfo.eColorModel;

public class ColorspaceConverterRGBAtoYCbCr implements ColorspaceConvert {

	@Override
	public FrameBuffer execute(FrameBuffer frameBuffer) {
		FrameInfo srcFrameInfo = frameBuffer.getFrameInfo();
		FrameInfo dstFrameInfo = new FrameInfo(srcFrameInfo);
		dstFrameInfo.setColorModel(eColorModel.kColorModelYCbCr);
	
		FrameBuffer convertedFrameBuffer = FrameBuffer.createFrameBuffer(dstFrameInfo, frameBuffer.getFrameBufferRequirements());

		int [][] rData = frameBuffer.R();
		int [][] gData = frameBuffer.G();
		int [][] bData = frameBuffer.B();
		int [][] aDataSrc = frameBuffer.A();
		
		int [][] yData = convertedFrameBuffer.Y();
		int [][] cbData = convertedFrameBuffer.Cb();
		int [][] crData = convertedFrameBuffer.Cr();
		int [][] aDataDst = convertedFrameBuffer.A();
		
		ColorSpaceYCbCr colorSpace = ColorSpaceYCbCr.createColorSpaceYCbCr(srcFrameInfo.getWidth(), srcFrameInfo.getHeight());
		double [] rgb = new double[3];

		int rgbMin, rgbMax;
		rgbMin = 0;
		// RGB samples are divided by the full-scale value, such as 255 at 8 bits, so a sample of
		// 255 maps to 1.0.
		rgbMax = (1 << (srcFrameInfo.getBitsPerComponent())) - 1;

		// The output uses the limited video range scaled by bit depth. At 8 bits Y spans 16 to 235
		// and Cb/Cr 16 to 240, while at 10 bits a shift of 2 gives 64 to 940 and 64 to 960.
		int shift = dstFrameInfo.getBitsPerComponent() - 8;
		int yMin, yMax, cbcrMin, cbcrMax;
		yMin = 16 << shift;
		yMax = 235 << shift;
		cbcrMin = 16 << shift;
		cbcrMax = 240 << shift;

		double [] yCbCr;
		
		int width = srcFrameInfo.getWidth();
		int height = srcFrameInfo.getHeight();
		
		for (int line = 0; height > line; ++line) {
			for (int pixel = 0; width > pixel; ++pixel) {
				rgb[0] = (double)rData[line][pixel]; rgb[0] /= (rgbMax - rgbMin);
				rgb[1] = (double)gData[line][pixel]; rgb[1] /= (rgbMax - rgbMin);
				rgb[2] = (double)bData[line][pixel]; rgb[2] /= (rgbMax - rgbMin);
				
				yCbCr = colorSpace.fromRGB(rgb);
				
				// Products are truncated, not rounded. At 8 bits, Y = 1.0 gives 16 + 219 = 235,
				// and Cb = 0 is shifted to 0.5, which gives 16 + (int)(0.5 * 224) = 128.
				yData[line][pixel] = yMin + (int)(yCbCr[0] * (yMax - yMin));
				cbData[line][pixel] = cbcrMin + (int)((yCbCr[1] + 0.5) * (cbcrMax - cbcrMin));
				crData[line][pixel] = cbcrMin + (int)((yCbCr[2] + 0.5) * (cbcrMax - cbcrMin));
				if (null != aDataSrc && null != aDataDst) {
					aDataDst[line][pixel] = aDataSrc[line][pixel];
				}
			}
		}
		
		return convertedFrameBuffer;
	}

}
