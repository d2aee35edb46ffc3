package com.obvozo.image.analysis;

import com.obvozo.frameData.FrameBuffer;
import com.obvozo.frameData.FrameInfo;

import java.security.InvalidParameterException;
import java.util.ArrayList;

public class AbsoluteSliceDifference implements CodecPerformance {

	/**
	 * Cleared at the start of each measure call, then grows by three entries (Y, Cb, Cr PSNR) per
	 * slice, with all slices of field 0 before those of field 1.
	 */
	private ArrayList<Double>   resultsList = new ArrayList<Double>();

	// macroblock width and height
    private static final int MACROBLOCK_WIDTH   = 16;
    private static final int MACROBLOCK_HEIGHT  = 16;

	public FrameBuffer measure( FrameBuffer reference_image, FrameBuffer decoded_image) {

		// check that the frames match
        FrameInfo refInfo = reference_image.getFrameInfo();
        FrameInfo decInfo = decoded_image.getFrameInfo();
    
        // check that the frame buffer params match
        if(  refInfo.getWidth()  != decInfo.getWidth()
                || refInfo.getHeight() != decInfo.getHeight()
                || refInfo.getNumberOfComponents() != decInfo.getNumberOfComponents()
                || refInfo.getSampling() != decInfo.getSampling()
                || refInfo.getColorModel() != decInfo.getColorModel()
                || refInfo.getFieldType() != decInfo.getFieldType()
                || refInfo.getFieldOrder() != decInfo.getFieldOrder()
                )
            throw new InvalidParameterException("frame buffer parameters do not match");
    
		// clear results list
		resultsList.clear ();

        int width = refInfo.getWidth();
        int height = refInfo.getHeight();
	
		// calculate the number of macroblocks
        int macroBlockX = (width+(MACROBLOCK_WIDTH-1))>>>4;
        int macroBlockY;
        if(FrameInfo.eFieldType.kFieldTypeProgressive == refInfo.getFieldType()) {
            macroBlockY = (height+(MACROBLOCK_HEIGHT-1))>>>4;
        }
        else {
            // Each field has half the frame lines; e.g. 1080 lines give 540 per field, which is
            // (540+15)>>>4 = 34 macroblock rows.
            macroBlockY = ((height/2)+(MACROBLOCK_HEIGHT-1))>>>4;
        }

		// slices are up to 8 macroblocks wide - compute number of slices
        int nSliceCount = macroBlockX>>>3;
        int nRemainder = macroBlockX&0x07;
        while(0<nRemainder) {
            nSliceCount += nRemainder&1;
            nRemainder >>>= 1;
        }
        nSliceCount *= macroBlockY;
    
        // Non-progressive frames give two pictures, one per field, and each of them walks the full
        // nSliceCount.
        int nPictureCount = FrameInfo.eFieldType.kFieldTypeProgressive == refInfo.getFieldType() ? 1 : 2;
    
        for(int j=0; j<nPictureCount; j++) {
            // reset the slice size encoding params
            int nSliceXInc = 3;
            int nSliceXMBInc = 1<<nSliceXInc;
            int nSliceXPixelInc = MACROBLOCK_WIDTH<<nSliceXInc;    // initial slice width is 8 MBs
            int nMBx = macroBlockX;
                
            int nSliceXPos = 0;
            // Picture j starts at frame line j, so field 0 covers even lines and field 1 covers
            // odd lines.
            int nSliceYPos = j;
    
            int nSliceYInc = MACROBLOCK_HEIGHT;
            // For interlaced frames a 16-line field macroblock spans 32 frame lines. This value is
            // both the row step and the slice height passed on, and CalculateSliceErrors samples
            // every second line of it.
            if(FrameInfo.eFieldType.kFieldTypeInterlaced == refInfo.getFieldType()) {
                // field lines alternate in the frame
                nSliceYInc <<= 1;
            }

            // loop over the slices for this picture
            int nSlice=0;
            while(nSliceCount > nSlice) {
                // calculate the slice errors
                CalculateSliceErrors(   reference_image,
                                        decoded_image, 
                                        nSliceXPos,
                                        nSliceYPos,
                                        nSliceXPixelInc,
                                        nSliceYInc);

                // move to next slice position
                nSliceXPos += nSliceXPixelInc;
				// Once fewer macroblocks remain than the current width, the width drops to the
				// largest power of two not above the remainder. Tracing 45: after five 8-wide
				// slices, 5 remain and the width becomes 4; then 1 remains and the width becomes
				// 1; at 0 a new row starts at x 0 with width 8.
				nMBx -= nSliceXMBInc;
                if(nSliceXMBInc>nMBx) {
                    // adjust the slice size
                    if(0==nMBx) {
                        // start the next row of slices
                        nMBx = macroBlockX;
                        nSliceXInc = 3;
                        nSliceXPos = 0;
                        nSliceYPos += nSliceYInc;
                    }
                    else if(2>nMBx) {
                        nSliceXInc = 0;
                    }
                    else if(4>nMBx) {
                        nSliceXInc = 1;
                    }
                    else if(8>nMBx) {
                        nSliceXInc = 2;
                    }

                    // adjust size of the slice
                    nSliceXMBInc = 1<<nSliceXInc;
                    nSliceXPixelInc = MACROBLOCK_WIDTH<<nSliceXInc;
                }
                nSlice++;
            }
        }

        return null;      // no image is generated here
	}

	/**
	 * Returns the list held by this object itself; its contents change on the next measure call.
	 */
	public ArrayList<Double>  resultsList() {
		return resultsList;
	}

    //------------------------------------------------------------------------
    // CalculateSliceErrors
    //------------------------------------------------------------------------
    private void CalculateSliceErrors(  FrameBuffer refFBAA,
                                        FrameBuffer decFBAA,
                                        int nSliceXPos,
                                        int nSliceYPos,
                                        int nSliceWidth,                    // slice width in pixels
                                        int nSliceHeight)                   // slice height in pixels
    {
        // Compares one slice. nSliceXPos and nSliceYPos give its top-left luma sample, and
        // nSliceHeight counts frame lines, of which each line is used for progressive frames and
        // every second line otherwise. The bit depths are aligned as in measure, and Y, Cb and Cr
        // PSNR are appended to the results list.
        int x,y;
    
        FrameInfo refInfo = refFBAA.getFrameInfo();
        FrameInfo decInfo = decFBAA.getFrameInfo();
    
        // get the bits per component for each buffer
        int bitsPerComponentA = refInfo.getBitsPerComponent();
        int bitsPerComponentARightShift = 0;
        int bitsPerComponentB = decInfo.getBitsPerComponent();
        int bitsPerComponentBRightShift = 0;
        if(bitsPerComponentA > bitsPerComponentB)
            bitsPerComponentARightShift = bitsPerComponentA-bitsPerComponentB;
        else if(bitsPerComponentB > bitsPerComponentA)
            bitsPerComponentBRightShift = bitsPerComponentB-bitsPerComponentA;

        int [][] yA = refFBAA.Y();
        int [][] cbA = refFBAA.Cb();
        int [][] crA = refFBAA.Cr();

        int [][] yB = decFBAA.Y();
        int [][] cbB = decFBAA.Cb();
        int [][] crB = decFBAA.Cr();
    
        int max_y =0;
        int min_y = -1;
        int max_cb = 0;
        int min_cb = -1;
    
        //
        // Y DATA
        //  
    
        long ySME = 0L;
    
        double dySME = 0.0;
        double dyPSNR = Double.NaN;
    
        // calculate abs diff of Y components
        int nLineInc = 2;
        if(FrameInfo.eFieldType.kFieldTypeProgressive == refInfo.getFieldType()) {
            nLineInc = 1;
        }
        // Rows are frame lines offset by nSliceYPos, so with a line step of 2 and an odd
        // nSliceYPos the loop stays on odd lines.
        for(y=0; y<nSliceHeight; y += nLineInc) {
            for(x=0; x<nSliceWidth; x++) {
                int nSigned = yA[y+nSliceYPos][x+nSliceXPos]>>bitsPerComponentARightShift;
                int nUnsigned = yB[y+nSliceYPos][x+nSliceXPos]>>bitsPerComponentBRightShift;
                // Only the square of diff reaches the result, so its sign has no effect on the
                // PSNR.
                int diff = Math.abs(nSigned)-nUnsigned;
            
                // calculate the square error
                ySME += diff*diff;
            
                // search for max mismatch
                min_y = Math.min(diff,min_y);
                max_y = Math.max(diff,max_y);
            }
        }
        // An interlaced slice compares every other line, half of its frame lines.
        dySME = (double)ySME/(double)(nSliceWidth*nSliceHeight/nLineInc);
    
        // The peak is taken at the compared depth, e.g. 255 for an 8-bit reference against a
        // 10-bit decode. An identical slice leaves the PSNR as NaN.
        int nMaxValue = (1<<(bitsPerComponentA-bitsPerComponentARightShift))-1;
        if(0 != dySME)
            dyPSNR = 10.0*Math.log10((double)(nMaxValue*nMaxValue)/dySME);
    
        //
        // C DATA
        //
    
        // calculate abs diff of C components
    
        int nSliceWidthC = nSliceWidth;
        int nSliceXPosC = nSliceXPos;
    
        long cbSME = 0L;
        long crSME = 0L;
    
        double dcbSME = 0.0;
        double dcrSME = 0.0;
    
        double dcbPSNR = Double.NaN;
        double dcrPSNR = Double.NaN;
    
        // For 4:2:2 both the chroma width and the x offset are halved; e.g. a 128-pixel slice at x
        // 640 reads 64 chroma samples starting at column 320.
        if(FrameInfo.eSampling.kSampling422 == refInfo.getSampling()) {
            nSliceWidthC = nSliceWidth>>>1;
            nSliceXPosC = nSliceXPos>>>1;
        }
        for(y=0; y<nSliceHeight; y += nLineInc) {
            for(x=0; x<nSliceWidthC; x++) {
                int nSigned = cbA[y+nSliceYPos][x+nSliceXPosC]>>bitsPerComponentARightShift;
                int nUnsigned = cbB[y+nSliceYPos][x+nSliceXPosC]>>bitsPerComponentBRightShift;
                int diffB = Math.abs(nSigned)-nUnsigned;
            
                nSigned = crA[y+nSliceYPos][x+nSliceXPosC]>>bitsPerComponentARightShift;
                nUnsigned = crB[y+nSliceYPos][x+nSliceXPosC]>>bitsPerComponentBRightShift;
                int diffR = Math.abs(nSigned)-nUnsigned;
            
                // calculate the square error
                cbSME += diffB*diffB;
                crSME += diffR*diffR;
            
                // search for max mismatch
                min_cb = Math.min(Math.min(diffR,diffB),min_cb);
                max_cb = Math.max(Math.max(diffR,diffB),max_cb);
            }
        }
        // The divisor is the number of samples actually visited; e.g. an interlaced 4:2:2 slice
        // 128 wide and 32 lines high gives 64*32/2 = 1024.
        dcbSME = (double)cbSME/(double)(nSliceWidthC*nSliceHeight/nLineInc);
        dcrSME = (double)crSME/(double)(nSliceWidthC*nSliceHeight/nLineInc);
    
        nMaxValue = (1<<(bitsPerComponentA-bitsPerComponentARightShift))-1;
        if(0 != dcbSME)
            dcbPSNR = 10.0*Math.log10((double)(nMaxValue*nMaxValue)/dcbSME);
        if(0 != dcrSME)
            dcrPSNR = 10.0*Math.log10((double)(nMaxValue*nMaxValue)/dcrSME);
    
        //
        // ALPHA - not implemented
        //
    
        resultsList.add( dyPSNR);
        resultsList.add( dcbPSNR);
        resultsList.add( dcrPSNR);
    }
}
