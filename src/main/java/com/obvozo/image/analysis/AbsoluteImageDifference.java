/*
 * Compares a reference frame with a decoded frame of matching size, sampling and field layout,
 * sample by sample, for the Y, Cb and Cr planes. Both frames are first brought to the smaller of
 * their two bit depths. The squared errors give a mean square error and PSNR per plane, which are
 * stored in the results list. The returned frame holds the absolute luma differences stretched to
 * full range, with both chroma planes set to mid-level; alpha is not compared.
 */
package com.obvozo.image.analysis;

import com.obvozo.frameData.FrameBuffer;
import com.obvozo.frameData.FrameInfo;

import java.security.InvalidParameterException;
import java.util.ArrayList;

public class AbsoluteImageDifference implements CodecPerformance {

	/**
	 * After each measure call this holds six values in this order: Y, Cb and Cr mean square error,
	 * then Y, Cb and Cr PSNR in dB.
	 */
	private ArrayList<Double>   resultsList = new ArrayList<Double>();

	public FrameBuffer measure(FrameBuffer reference_image, FrameBuffer decoded_image) {

		int width,height;
        int max_y =0;
		int min_y = -1;
		int max_cb = 0;
		int min_cb = -1;
		double scale;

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
    
        // get the bits per component for each buffer
        int bitsPerComponentA = refInfo.getBitsPerComponent();
        // Only the deeper frame is shifted, by the depth gap; e.g. a 10-bit reference against an
        // 8-bit decode shifts reference samples right by 2, so both are compared on an 8-bit
        // scale.
        int bitsPerComponentARightShift = 0;
        int bitsPerComponentB = decInfo.getBitsPerComponent();
        int bitsPerComponentBRightShift = 0;
        if(bitsPerComponentA > bitsPerComponentB)
            bitsPerComponentARightShift = bitsPerComponentA-bitsPerComponentB;
        else if(bitsPerComponentB > bitsPerComponentA)
            bitsPerComponentBRightShift = bitsPerComponentB-bitsPerComponentA;
    
        width = refInfo.getWidth();
        height = refInfo.getHeight();

        int [][] yA = reference_image.Y();
        int [][] cbA = reference_image.Cb();
        int [][] crA = reference_image.Cr();

        int [][] yB = decoded_image.Y();
        int [][] cbB = decoded_image.Cb();
        int [][] crB = decoded_image.Cr();

        
        //
        // create new frame buffer for image differences
        //
        FrameBuffer out = FrameBuffer.createFrameBuffer(refInfo, null);
    
        //
        // Y DATA
        //
        int [][] yOut = out.Y();
        
        // Kept as long because width*height squared differences can exceed the int range.
        long ySqError = 0L;
    
        // calculate abs diff of Y components
        for(int j=0; j<height; j += 1) {
            for(int i=0; i<width; i += 1) {
                int diff = Math.abs((yA[j][i]>>bitsPerComponentARightShift)-(yB[j][i]>>bitsPerComponentBRightShift));
            
                // calculate the square error
                ySqError += diff*diff;
            
                // search for max mismatch
                min_y = Math.min(diff,min_y);
                max_y = Math.max(diff,max_y);
            
                // copy data to buffer
                yOut[j][i] = diff;
            }
        }
    
        //
        // C DATA
        //
        int [][] cbOut = out.Cb();
        int [][] crOut = out.Cr();
        
        // calculate abs diff of C components
        int widthC = width;
    
        long cSqErrorB = 0L;
        long cSqErrorR = 0L;
    
        if(FrameInfo.eSampling.kSampling422 == refInfo.getSampling()) {
            // With 4:2:2 the chroma planes hold one sample per two luma columns, so only half the
            // width is walked (1920 becomes 960); any other sampling walks the full width, always
            // with the luma height.
            widthC = width>>>1;
        }
        for(int j=0; j<height; j += 1) {
            for(int i=0; i<widthC; i += 1) {
                int diffB = Math.abs((cbA[j][i]>>bitsPerComponentARightShift)-(cbB[j][i]>>bitsPerComponentBRightShift));
                int diffR = Math.abs((crA[j][i]>>bitsPerComponentARightShift)-(crB[j][i]>>bitsPerComponentBRightShift));
            
                // calculate the square error
                cSqErrorB += diffB*diffB;
                cSqErrorR += diffR*diffR;
            
                // search for max mismatch
                min_cb = Math.min(Math.min(diffR,diffB),min_cb);
                max_cb = Math.max(Math.max(diffR,diffB),max_cb);
            
                // copy data to buffer
                cbOut[j][i] = diffB;
                crOut[j][i] = diffR;
            }
        }
    
        int bitsPerComponent = refInfo.getBitsPerComponent();
    
        //
        // ALPHA - not implemented
        //
    
        // Calculate Mean Square Errors and Peak SNR
    
        // Default PSNR and MSE values
        double ySME = 0.0;
        double cbSME = 0.0;
        double crSME = 0.0;
        double yPSNR = Double.NaN;
        double cbPSNR = Double.NaN;
        double crPSNR = Double.NaN;
        
        // The reference depth minus its shift equals the smaller of the two depths, so the peak is
        // taken at the compared depth; e.g. 10-bit against 8-bit gives 255.
        int max_comp_level = (1<<(bitsPerComponent-bitsPerComponentARightShift))-1;
    
        // Y MSE, PSNR
        ySME = (double)ySqError/(double)(width*height);
        // Identical planes give zero MSE, and PSNR then stays NaN instead of dividing by zero;
        // e.g. an 8-bit MSE of 1.0 gives 10*log10(65025), about 48.1 dB.
        if(0 != ySME)
            yPSNR = 10.0*Math.log10((double)(max_comp_level*max_comp_level)/ySME);
        // C MSE, PSNR
        cbSME = (double)cSqErrorB/(double)(widthC*height);
        if(0 != cbSME)
            cbPSNR = 10.0*Math.log10((double)(max_comp_level*max_comp_level)/cbSME);
    
        crSME = (double)cSqErrorR/(double)(widthC*height);
        if(0 != crSME)
            crPSNR = 10.0*Math.log10((double)(max_comp_level*max_comp_level)/crSME);

		resultsList.clear ();
        resultsList.add( ySME);
        resultsList.add( cbSME);
        resultsList.add( crSME);
        resultsList.add( yPSNR);
        resultsList.add( cbPSNR);
        resultsList.add( crPSNR);

		// scale Y differences
        scale = ((double) max_comp_level / (double) (max_y));
        for( int j=0; j<height; j++) {
            for( int i=0; i<width; i++) {
                yOut[ j][ i] = (int)(scale * (double) yOut[ j][ i]);
            }
        }
    
		// CB CR differences are replaced by the mid-level value
        scale = ((double) max_comp_level / (double) (max_cb));
        // Half of full scale, e.g. 128 for 8 bits, which is the neutral chroma level, so the
        // returned frame shows differences as grey levels only.
        int bias = (1<<(bitsPerComponent - bitsPerComponentARightShift - 1));
    
        for( int j=0; j<height; j++) {
            for( int i=0; i<widthC; i++) {
                crOut[ j][ i] = cbOut[ j][ i] = bias;
            }
        }
		return out;
	}

	/**
	 * Returns the list held by this object itself, so its contents are replaced by the next
	 * measure call.
	 */
	public ArrayList<Double>  resultsList() {
		return resultsList;
	}
}
