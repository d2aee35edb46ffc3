package com.obvozo.image;

import com.obvozo.frameData.FrameBuffer;
import com.obvozo.frameData.FrameInfo;

//----------------------------------------------------------------------------
//File:         Resampler4444to422.java
//Description:  4:4:4:4  ==> 4:2:2:4 resampling
//              4:4:4    ==> 4:2:2 resampling
//----------------------------------------------------------------------------
class Resampler4444to422 implements Resample{
    //------------------------------------------------------------------------
    // execute - 4:4:4:4  ==> 4:2:2:4 resampling
    //           4:4:4    ==> 4:2:2 resampling
    //------------------------------------------------------------------------
    @Override
    public FrameBuffer execute(FrameBuffer in) {
        FrameInfo srcFrameInfo = in.getFrameInfo();

        // creat empty output frame buffer
        FrameInfo dstFrameInfo = new FrameInfo(srcFrameInfo);
        // The output copies the source frame info and changes only the sampling to 4:2:2, so the
        // width, height and bit depth stay the same.
        dstFrameInfo.setSampling(FrameInfo.eSampling.kSampling422);
        FrameBuffer out = FrameBuffer.createFrameBuffer(dstFrameInfo, in.getFrameBufferRequirements());

        // get data pointers
        int[][] ySrc = in.Y();  int[][] cbSrc = in.Cb();  int[][] crSrc = in.Cr();  int[][] alphaSrc = in.A();
        // alphaDst is null when the output has no alpha plane, and alphaSrc is null when the input
        // has none; each case is checked separately below.
        int[][] yDst = out.Y(); int[][] cbDst = out.Cb(); int[][] crDst = out.Cr(); int[][] alphaDst = out.A();
    
        int width = srcFrameInfo.getWidth();
        int height = srcFrameInfo.getHeight();
    
        // chroma of each pixel pair is averaged
        for (int nLine=0; height>nLine; nLine++) {
            // for each pair of pixels
            for (int nPixel=0; width>nPixel; ) {
                // copy pixel component data
                yDst[nLine][nPixel] = ySrc[nLine][nPixel];
                // An even pixel writes chroma slot nPixel/2 directly, and the odd pixel that
                // follows averages into the same slot. With an odd width, the last pixel's chroma
                // is copied without averaging.
                cbDst[nLine][nPixel>>>1] = cbSrc[nLine][nPixel];
                crDst[nLine][nPixel>>>1] = crSrc[nLine][nPixel];
                
                // copy alpha if it exists
                if(null != alphaDst) {
                    // Missing source alpha is filled with the largest value the bit depth allows,
                    // e.g. 10 bits gives 1023.
                    int nVal = null != alphaSrc ? alphaSrc[nLine][nPixel] :
                        (1 << dstFrameInfo.getBitsPerComponent())-1;   // no source alpha: use max value
                    alphaDst[nLine][nPixel] = nVal;
                }
                nPixel++;
                if(width > nPixel) {
                    // copy pixel component data
                    yDst[nLine][nPixel] = ySrc[nLine][nPixel];
                    // Averaging truncates: Cb values of 100 and 103 give (100+103)>>>1 = 101.
                    cbDst[nLine][nPixel>>>1] = (cbDst[nLine][nPixel>>>1] + cbSrc[nLine][nPixel])>>>1;
                    crDst[nLine][nPixel>>>1] = (crDst[nLine][nPixel>>>1] + crSrc[nLine][nPixel])>>>1;

                    // copy alpha if it exists
                    if(null != alphaDst) {
                        int nVal = null != alphaSrc ? alphaSrc[nLine][nPixel] :
                            (1 << dstFrameInfo.getBitsPerComponent())-1;   // no source alpha: use max value
                        alphaDst[nLine][nPixel] = nVal;
                    }
                    nPixel++;
                }                     
            }
        }
    
        return out;
    }

}
