/*
 * Computes one mean SSIM score comparing the luma planes of two frames and keeps it in a list for
 * the caller. measure checks that the frames agree in size, component count, sampling, color model
 * and field layout, then has CalculateSSIM build and run an evaluator. Evaluate slides an 11x11
 * Gaussian window over every position where it fits fully inside the frame. It also fills
 * per-position SSIM and contrast-structure maps and records the SSIM range, which
 * CreateFrameBufferFromMap turns into a gray image.
 */
package com.obvozo.image.analysis;

import com.obvozo.frameData.FrameBuffer;
import com.obvozo.frameData.FrameInfo;

import java.security.InvalidParameterException;
import java.util.ArrayList;

public class StructuralSimilarityIndex implements CodecPerformance
{
	/**
	 * Holds exactly one value, the last mean SSIM, because measure clears it before adding;
	 * resultsList hands out this same list object, so callers see later measurements replace it.
	 */
	private ArrayList<Double> resultsList = new ArrayList<Double>();

	@Override
	public FrameBuffer measure(FrameBuffer frameBuffer1, FrameBuffer frameBuffer2) {
		FrameInfo frameInfo1 = frameBuffer1.getFrameInfo();
		FrameInfo frameInfo2 = frameBuffer2.getFrameInfo();
		// Bit depth is not compared here; Evaluate shifts the deeper frame down to the shallower
		// depth instead.
		if( (frameInfo1.getWidth() != frameInfo2.getWidth()) ||
				(frameInfo1.getHeight() != frameInfo2.getHeight()) ||
				(frameInfo1.getNumberOfComponents() != frameInfo2.getNumberOfComponents()) ||
				(frameInfo1.getSampling() != frameInfo2.getSampling()) ||
				(frameInfo1.getColorModel() != frameInfo2.getColorModel()) ||
				(frameInfo1.getFieldType() != frameInfo2.getFieldType()) ||
				(frameInfo1.getFieldOrder() != frameInfo2.getFieldOrder()) )
			throw new InvalidParameterException("frame buffer parameters do not match");

		SSIM ssim = CalculateSSIM(frameBuffer1, frameBuffer2);

		resultsList.clear();
		resultsList.add(ssim.getMeanSSIM());

		return null;
	}
	
	@Override
	public ArrayList<Double> resultsList() {
		return resultsList;
	}

	protected SSIM CalculateSSIM(FrameBuffer frameBuffer1, FrameBuffer frameBuffer2)
	{
		SSIM ssim = new SSIM();
		ssim.Evaluate(frameBuffer1, frameBuffer2);
		
		return ssim;
	}

	// Calculates Structural SIMilarity Index (SSIM) between two frames.
	// This doesn't check if frame sizes are same. Caller should check this before calling.
	protected class SSIM
	{
		/**
		 * Weights sum to 1 and are indexed [row][column]; Evaluate relies on that sum when it
		 * turns weighted sums of squares into variances.
		 */
		protected final double[][] window;
		// parameters
		private double K1 = 0.01;
		private double K2 = 0.03;
		
		private double mean_ssim;
		private double mean_cs;
		private double[][] ssim_map;
		private double[][] cs_map;
		/**
		 * Range of the latest SSIM map, reset by each Evaluate and used to stretch the map into
		 * the luma range.
		 */
		private double ssimMin = Double.MAX_VALUE;
		private double ssimMax = 0;

		SSIM()
		{
			// Creates an 11x11 Gaussian window
			window = CreateGaussianWindow(1.5, 11, 11);
		}
		
		private double[][] CreateGaussianWindow(double sigma, int h, int w)
		{
			double[][] w_kernel = new double[h][w];

			double g_sum = 0;
			double eigx, eigy;

			// Exponent factor -1/(2*sigma^2); for sigma 1.5 it is about -0.222, so a corner of the
			// 11x11 window, 50 squared units from the center at index 5, gets exp(-11.1) before
			// normalizing.
			double ex = -0.5/(sigma*sigma);
			double dx = (w-1.0)/2.0;
			double dy = (h-1.0)/2.0;

			for (int y=0;y<h;y++)
			{
				eigy = y-dy;
				eigy = eigy*eigy;

				for(int x=0;x<w;x++)
				{
					eigx = x-dx;
					eigx = (eigx*eigx)+eigy;
					eigx = Math.exp(ex*eigx);

					g_sum += eigx;
					w_kernel[y][x] = eigx;
				}                
			}// end filling kernel

			// normalize so the weights sum to 1
			for (int y=0;y<h;y++)
				for (int x=0;x<w;x++)
					w_kernel[y][x] /= g_sum;

			return w_kernel;
		} // end create Gaussian Window
		
		double Evaluate(FrameBuffer frameBuffer1, FrameBuffer frameBuffer2)
		{
			// Structural SIMilarity Index (SSIM) formula for two sample sets
			//
	        //   x: input sample set with size n
	        //   y: input sample set with size n
	        //   n: size of input sample sets
	        //   return: structural similarity index (SSIM)
	        //
	        //   SSIM(x, y)=[l(x, y)]^(a)*[c(x, y)]^(b)*[s(x, y)]^(g), where a=b=g=1.
	        //   l(x, y)   = (2*mean_x*meany_y+C1)/(mean_x^2+mean_y^2+C1)
	        //   c(x, y)   = (2*sigma_x*sigma_y+C2)/(sigma_x^2+sigma_y^2+C2)
	        //   s(x, y)   = (sigma_xy+C3)/(sigma_x*sigma_y+C3)
	        //   C1=(K1*L)^2, C2=(K2*L)^2, C3=C1/2 and L is the dynamic range
	        //   K1 = 0.01, K2=0.03
	        //
	        //   mean_x  = sum(x*win)
	        //   sigma_x = sum((x-mean_x)^2*win)    
			
			FrameInfo frameInfo1 = frameBuffer1.getFrameInfo();
			FrameInfo frameInfo2 = frameBuffer2.getFrameInfo();

			// Create bit shifters for bit depths
			int b1shr = 0, b2shr = 0;
			int b1=frameInfo1.getBitsPerComponent();
			int b2=frameInfo2.getBitsPerComponent();
			// Only the deeper frame is shifted: 10-bit against 8-bit gives b1shr 2, so 1023
			// becomes 255 and both are compared on the 8-bit scale.
			if(b1 > b2)		b1shr = b1-b2;
			else if(b2 > b1)	b2shr = b2-b1;

			int iw = frameInfo1.getWidth();
			int ih = frameInfo1.getHeight();
			int sw = window[0].length;	// sw:subwidth
			int sh = window.length;		// sh:subheight
			if( (sw*sh < 4) || (sw > iw) || (sh > ih))
			{
				String err="";
				if(sw*sh < 4)	err += " window size is too small, w("+sw+") h("+sh+")";
				if(sw > iw)		err += " image width("+iw+") is smaller than window width("+sw+")";
				if(sh > ih)		err += " image height("+ih+") is smaller than window height("+sh+")";

				throw new InvalidParameterException("Invalid parameter(s)" + err);
			}

			// Window positions with no padding: a 1920x1080 frame and an 11x11 window give a
			// 1910x1070 map.
			int w = iw-sw+1, h = ih-sh+1;
			
			int[][] y1 = frameBuffer1.Y();
			int[][] y2 = frameBuffer2.Y();
			
			// b1-b1shr equals the smaller bit count, so for 8 bits L is 255, C1 about 6.50 and C2
			// about 58.52.
			int L = (1<<(b1-b1shr)) - 1;
			
			double C1 = (K1*L)*(K1*L);
			double C2 = (K2*L)*(K2*L);
	        
	        ssim_map = new double[h][w];	// height, width
	        cs_map = new double[h][w];

	        double mean_ssim_tmp = 0;
	        double mean_cs_tmp = 0;
	        
	        ssimMin = Double.MAX_VALUE;
	        ssimMax = 0;
	        
	        double g, tmp_ssim, tmp_cs;
	        
	        for(int i = 0; i < h; i++)
	        	for(int j = 0; j < w; j++)
	        	{
	        		double mean1 = 0, mean2 = 0;
	    			double sigma_g1 = 0, sigma_g2 = 0, sigma12=0;

	        		for( int u = 0; u < sh; u++)
	        			for( int v = 0; v < sw; v++)
	        			{
	        				// Each weighted sample feeds the mean, and multiplied again by a raw
	        				// sample it gives weighted sums of x^2, y^2 and x*y.
	        				double temp1 = y1[i+u][j+v] >> b1shr;
	        				double temp2 = y2[i+u][j+v] >> b2shr;
	        				g = window[u][v];
	        				temp1 = g*temp1;
	        				temp2 = g*temp2;

	        				mean1 	+= temp1;
	        				mean2 	+= temp2;
	        				sigma_g1 += (y1[i+u][j+v] >> b1shr)*temp1;
	        				sigma_g2 += (y2[i+u][j+v] >> b2shr)*temp2;
	        				sigma12	+= (y2[i+u][j+v] >> b2shr)*temp1;
	        			}

	        		double mean12 = mean1*mean2;
	        		double mean1_2 = mean1*mean1;
	        		double mean2_2 = mean2*mean2;
	        		
	        		// Weighted sum of squares minus squared weighted mean gives weighted variance
	        		// and covariance, valid because the window sums to 1.
	        		sigma_g1 -= mean1_2;
	        		sigma_g2 -= mean2_2;
	        		sigma12 -= mean12;
	        		
	        		// With C3 = C2/2 the c and s factors collapse into
	        		// (2*sigma12+C2)/(sigma1^2+sigma2^2+C2), held here as C22 over C2_sigma.
	        		double C12 = 2 * mean12 + C1;
	        		double C22 = 2 * sigma12 + C2;
	        		double C1_mean12 = mean1_2 + mean2_2 + C1;
	        		double C2_sigma = sigma_g1 + sigma_g2 + C2;
	        		
	        		if(C1 > 0 && C2 > 0)
	        		{
		        		tmp_ssim = (C12 * C22) / (C1_mean12 * C2_sigma);
		        		tmp_cs = C22 / C2_sigma; 
	        		}
	        		else
	        		{
		        		// Reached only when C1 or C2 is zero, as when L is 0; the checks run in
		        		// order and later ones override earlier results, e.g. two flat windows
		        		// with nonzero means get the luminance ratio alone and a cs of 1.0.
		        		tmp_ssim = 1.0;
		        		tmp_cs = 1.0;

		        		if(0 < C1_mean12 * C2_sigma)
		        		{
		        			tmp_ssim = (C12 * C22) / (C1_mean12 * C2_sigma);
		        			tmp_cs = C22 / C2_sigma;
		        		}
		        			
		        		if(0 != C1_mean12 && 0 == C2_sigma)
		        		{
		        			tmp_ssim = C12 / C1_mean12;
		        			// tmp_cs stays 1.0
		        		}
		        			
		        		if(0 < C2_sigma)
		        		{
		        			tmp_cs = C22 / C2_sigma;
		        		}
	        		}

	        		if(ssimMin > tmp_ssim)	ssimMin = tmp_ssim;
	        		if(ssimMax < tmp_ssim)	ssimMax = tmp_ssim;

	        		mean_ssim_tmp += tmp_ssim;
	        		mean_cs_tmp += tmp_cs;

	        		ssim_map[i][j] = tmp_ssim;
	        		cs_map[i][j] = tmp_cs;
				}

	        // The size check makes w*h at least 1, so the division is defined.
	        mean_ssim = mean_ssim_tmp / (w*h);
	        mean_cs = mean_cs_tmp / (w*h);

	        return mean_ssim;
		}

		double getMeanSSIM()
		{
			return mean_ssim;
		}

		protected double getMeanCS()
		{
			return mean_cs;
		}
		
		double[][] getSSIMMap()
		{
			return ssim_map;
		}
		
		protected double[][] getCSMap()
		{
			return cs_map;
		}
        
        /**
         * Must run after Evaluate, which allocates ssim_map and sets its range. Values stretch
         * linearly from [ssimMin, ssimMax] to 16..235, e.g. with range 0.5..1.0 a value of 0.75
         * gives 0.5*219+16+0.5 = 126.0, stored as 126.
         */
        public FrameBuffer CreateFrameBufferFromMap()
        {
    		int w = ssim_map[0].length;
    		int h = ssim_map.length;

        	FrameInfo fi = new FrameInfo(w, h, 8, 3, FrameInfo.eSampling.kSampling422, FrameInfo.eColorModel.kColorModelYCbCr, null);
			FrameBuffer fb = FrameBuffer.createFrameBuffer(fi, null);
			
    		int new_max = 235;
    		int new_min = 16;
			
			int[][] y = fb.Y();
			int[][] cb = fb.Cb();
			int[][] cr = fb.Cr();

			for(int i = 0; i < h; i++)
				for(int j = 0; j < w; j++)
				{
					double x = ssim_map[i][j];
					// A map of equal values (identical frames) shows at the top, 235.
					x = (ssimMax > ssimMin) ? (x - ssimMin)/(ssimMax-ssimMin) : 1.0;
					y[i][j] = (int)Math.max(Math.min(x*(new_max-new_min)+new_min+0.5, new_max), new_min); // + 0.5 for rounding off
				}

			for(int i = 0; i < h; i++)
			{
				int cw = w;
				// 4:2:2 chroma rows hold half the luma width, e.g. 955 for a 1910-wide map; 128 is
				// neutral chroma, so the image is gray.
				if(FrameInfo.eSampling.kSampling422 == fi.getSampling())	cw >>>= 1;
				for(int j = 0; j < cw; j++)
					cb[i][j] = cr[i][j] = 128;
			}
			
			return fb;
        }
	}
}
