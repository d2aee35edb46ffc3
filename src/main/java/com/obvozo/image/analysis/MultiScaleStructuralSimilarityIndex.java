/*
 * Computes multi-scale SSIM between a reference and a decoded frame, building on the single-scale
 * calculation inherited from StructuralSimilarityIndex. measure evaluates SSIM at one level per
 * weight and halves the luma of both frames with a 2x2 average between levels. It then combines
 * the per-level mean contrast-structure terms and the mean SSIM of the coarsest level into one
 * score, as a weighted product or a normalized weighted sum. The results list holds the full-scale
 * mean SSIM followed by that score, and the returned frame is the full-scale SSIM map.
 */
package com.obvozo.image.analysis;

import com.obvozo.frameData.FrameBuffer;
import com.obvozo.frameData.FrameInfo;

import java.security.InvalidParameterException;
import java.util.ArrayList;

public class MultiScaleStructuralSimilarityIndex extends StructuralSimilarityIndex {

	//
	// DEFAULT PARAMETERS
	//
	private double[] weights = { 0.0448, 0.2856, 0.3001, 0.2363, 0.1333};
	private double weightsSum;
	/**
	 * Chooses the weighted product; it is true here, so the constructor skips the zero-sum check.
	 */
	private Boolean weightedProduct = true;

	private ArrayList<Double>	resultsList = new ArrayList<Double>();


	public MultiScaleStructuralSimilarityIndex() {
		super();

		// check for validity
		if( !weightedProduct) {
			// The sum normalizes the weights in the additive form; zero is rejected because it
			// becomes a divisor.
			weightsSum = 0.0;
			for( int level=0; level<weights.length; level++) {
				weightsSum += weights[ level];
			}
			
			if( 0.0 == weightsSum) {
				throw new InvalidParameterException( "The sum of |this.weights| CANNOT be ZERO!");
			}
		}
	}
	
	public FrameBuffer measure( FrameBuffer reference_image,
				         FrameBuffer decoded_image) {
	        // check that the frames match
        FrameInfo refInfo = reference_image.getFrameInfo();
        FrameInfo decInfo = decoded_image.getFrameInfo();
    
        // check that the frame buffer params match
        if(  refInfo.getWidth()   != decInfo.getWidth()
          || refInfo.getHeight()  != decInfo.getHeight()
          || refInfo.getNumberOfComponents() != decInfo.getNumberOfComponents()
          || refInfo.getSampling() != decInfo.getSampling()
          || refInfo.getColorModel() != decInfo.getColorModel()
          || refInfo.getFieldType() != decInfo.getFieldType()
          || refInfo.getFieldOrder() != decInfo.getFieldOrder()
           )
            throw new InvalidParameterException("frame buffer parameters do not match");

        // test for image size
        int lowerDimension = Math.min( refInfo.getWidth(),refInfo.getHeight());
        // The smaller dimension divided by 2^(levels-1) approximates the coarsest level size; with
        // five weights that is a division by 16, so any dimension below 176 is rejected.
        int sizeConstraint = lowerDimension/(1<<(weights.length-1));
        if(11 > sizeConstraint)
            throw new InvalidParameterException( "Invalid parameter(s) too many levels("
                	+ weights.length
                	+ ") for image. Enlarge image or reduce number of levels.");

		// Both data and decoded_image are replaced by their downsampled versions at each level, so
		// level k compares frames reduced by 2^k.
		FrameBuffer data = reference_image;
		ArrayList<SSIM> levels = new ArrayList<SSIM>();

		//
		// Create pyramid of low pass filtered and decimated frames
		//
		for( int level=0; level<weights.length; level++) {

			// calculate single-scale SSIM
			StructuralSimilarityIndex.SSIM ssim = super.CalculateSSIM( data, decoded_image);
			levels.add( ssim);
			
			// DownSample images
			data = DownSampleFrameBuffer_LumaOnly( data);
			decoded_image = DownSampleFrameBuffer_LumaOnly( decoded_image);
		}

		//
		// Calculate
		//
		double msssim = 0.0;

		if( weightedProduct) {
			// Apply weights to CS values
			msssim = 1.0;
			int level=0;
			for( ; level<weights.length-1; level++) {
				// Each level except the coarsest contributes only its mean contrast-structure term
				// raised to its weight, e.g. CS0^0.0448 through CS3^0.2363. The coarsest then
				// contributes SSIM4^0.1333.
				msssim *= Math.pow(levels.get(level).getMeanCS(), weights[ level]);
			}
			msssim *= Math.pow(levels.get(level).getMeanSSIM(), weights[ level]);
		}
		else {
			// Apply weights to SUM
			int level=0;
			for( ; level<weights.length-1; level++) {
				// Each weight is divided by weightsSum, so the weights need not add up to one.
				msssim += levels.get(level).getMeanCS() * ( weights[ level]/weightsSum);
			}
			msssim += levels.get(level).getMeanSSIM() * ( weights[ level]/weightsSum);
		}


		// 
		// set results for reporting 
		//
        resultsList.clear();
        // Index 0 is the plain full-resolution SSIM and index 1 the multi-scale value.
        resultsList.add( levels.get(0).getMeanSSIM());
        resultsList.add( msssim);
		
		return levels.get(0).CreateFrameBufferFromMap();
	}
   
    // impement interface
    public ArrayList<Double> resultsList() {
		return resultsList;
    }

    /////////////////////////////////////////////////////////////////////////////
    //
    // Private Methods
    //
    /////////////////////////////////////////////////////////////////////////////


    private FrameBuffer DownSampleFrameBuffer_LumaOnly( FrameBuffer in) {
        FrameInfo inFrameInfo = in.getFrameInfo();
        int inW = inFrameInfo.getWidth();
        int inH = inFrameInfo.getHeight();
        int[][] src = in.Y();

        // The halving rounds down; e.g. width 5 gives 2, and inW then becomes 4, so an odd last
        // column or row is never read.
        inFrameInfo.setWidth( inW>>>1);
        inFrameInfo.setHeight( inH>>>1);
        FrameBuffer out = FrameBuffer.createFrameBuffer(inFrameInfo,null);
        int[][] dst = out.Y();

		// create simple convolution kernel
		double [][] kernel = {{0.25, 0.25},{0.25, 0.25}};

    
        inW = inFrameInfo.getWidth()<<1;
        inH =  inFrameInfo.getHeight()<<1;

		// loop through source image
		for( int row=0; row<inH; row+=2) {
			for( int col=0; col<inW; col+=2) {

				// initialize output block to zero
				double blockSum = 0.0;
	
				// loop over kernel
				for( int sumy=0; sumy < kernel.length; sumy++) {
					for( int sumx=0; sumx<kernel[0].length; sumx++) {
						int src_row = row + sumy;
						int src_col = col + sumx;

						// clip sample numbers
						if( src_row >= inH) {
							src_row = inH-1; 
						}
						if( src_col >= inW) {
							src_col = inW-1; 
						}
	
						// Each output sample averages a 2x2 source block and is rounded half up by
						// adding 0.5 before truncation; e.g. 10, 11, 12 and 12 average 11.25,
						// which gives 11. Only the Y plane is written.
						blockSum += src[ src_row][ src_col] * kernel[ sumy][ sumx];
					}
				}
				dst[ row>>>1][ col>>>1] = (int)( blockSum + 0.5);
			}
		}

        return out;		
	}

   
}
