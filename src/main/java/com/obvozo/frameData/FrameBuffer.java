package com.obvozo.frameData;

//--------------------------------------------------------------------------
//	FrameBuffer
//--------------------------------------------------------------------------
/**
	Frame data buffers (planar or packed).
*/
public class FrameBuffer {
	
	// Frame buffer creation
	/**
	 * The factory method to create a frameBuffer with the specified frame info and buffer requirements.
	 * @param frameInfo The sampling in the frame info selects the number and size of the component buffers.
	 * @param frameBufferRequirements
	 * @return the created frame buffer
	 */
	public static FrameBuffer createFrameBuffer(FrameInfo frameInfo, FrameBufferRequirements frameBufferRequirements) {
		// Construct FrameBuffer
		int[][] component1 = null;
		int[][] component2 = null;
		int[][] component3 = null;
		int[][] component4 = null;
		// Store FrameInfo and create FrameBuffer
		if (null != frameInfo) {
			int width = frameInfo.getWidth();
			int height = frameInfo.getHeight();
			// Apply alignment information
			if (null != frameBufferRequirements) {
				// Apply requirements
				int halign = frameBufferRequirements.getHPixelAlignment();
				int valign = frameBufferRequirements.getVPixelAlignment();
				// Round dimensions up to the alignment
				width = ((width + halign - 1) / halign) * halign;
				height = ((height + valign - 1) / valign) * valign;
			}
			// Allocate components by sampling
			switch (frameInfo.getSampling()) {
				case kSampling422:
					component1 = new int[height][width];
					// 4:2:2 chroma planes are half width; the shift truncates, so an aligned width
					// of 1919 gives 959 columns.
					component2 = new int[height][width >>> 1];
					component3 = new int[height][width >>> 1];
					break;
				case kSampling444:
					component1 = new int[height][width];
					component2 = new int[height][width];
					component3 = new int[height][width];
					break;
				// Any other sampling gets four full-size planes; the fourth is read through A().
				default:
					component1 = new int[height][width];
					component2 = new int[height][width];
					component3 = new int[height][width];
					component4 = new int[height][width];
					break;
			}
		}
		FrameBuffer frameBuffer = new FrameBuffer(component1, component2, component3, component4, frameInfo);

		// Store the FrameBufferRequirements
		frameBuffer.setFrameBufferRequirements(frameBufferRequirements);
		return frameBuffer;
	}

	/**
	 * The factory method to create a frameBuffer with the specified frame info and specified raw buffer.
	 * @param frameInfo
	 * @param data
	 * @param dataSize
	 * @return The created frame buffer
	 */
	public static FrameBuffer createFrameBuffer(FrameInfo frameInfo, byte[] data, int dataSize) {
		// The byte array is held by reference, so later changes by the caller are visible through
		// rawData().
		return new FrameBuffer(data, frameInfo);
	}

	// CLASS STORAGE
	private int[][] component1 = null;
	private int[][] component2 = null;
	private int[][] component3 = null;
	private int[][] component4 = null;
	private byte[] componentRaw = null;
	//Stored with FrameBuffer when it is created by user
	private FrameInfo frameInfo = null;
	//Stored with FrameBuffer created with the buffer requirements
	private FrameBufferRequirements frameBufferRequirements = null;

	/**
	 * A frame buffer object contains references to the component buffers of pixel data (either int[][] or byte[]) and a copy of
	 * the FrameInfo that the user had supplied (if any).
	 * Use the static createFrameBuffer() methods to create FrameBuffer objects.
	 */
	private FrameBuffer(int[][] component1, int[][] component2, int[][] component3, int[][] component4, FrameInfo frameInfo) {
		this.component1 = component1;
		this.component2 = component2;
		this.component3 = component3;
		this.component4 = component4;

		//Store FrameInfo if non-Null passed to constructor
		if (null != frameInfo) {
			// Holds its own FrameInfo instance rather than the caller's reference.
			this.frameInfo = new FrameInfo(frameInfo);
		}
	}

	private FrameBuffer(byte[] componentRaw, FrameInfo frameInfo) {
		this.componentRaw = componentRaw;

		//Store FrameInfo if non-Null passed to constructor
		if (null != frameInfo) {
			this.frameInfo = new FrameInfo(frameInfo);
		}
	}

	// ACCESS METHODS
	// YCbCr aliases
	public int[][] Y()   { return component1; }
	public int[][] Cb()  { return component2; }
	public int[][] Cr()  { return component3; }
	// RGBA aliases
	public int[][] R()   { return component1; }
	public int[][] G()   { return component2; }
	public int[][] B()   { return component3; }
	public int[][] A()   { return component4; }
	// Raw packed data
	public byte[] rawData() { return componentRaw; }
	// Access FrameInfo
	/**
	 * Returns a reference to a new FrameInfo object that was constructed with the frameInfo object that the client
	 * had passed to the constructor
	 */
	public FrameInfo getFrameInfo() {
		// Returns a new instance on each call, so changes to the result do not reach this buffer.
		return new FrameInfo(this.frameInfo);
	}
	/**
	 * Changes the FrameInfo object in this FrameBuffer to a copy of the one that was passed as an argument.
	 * @param frameInfo
	 */
	public void setFrameInfo(FrameInfo frameInfo) {
		this.frameInfo = new FrameInfo(frameInfo);
	}

	// Access FrameBufferRequirements
	/**
	 * Returns a reference to a new FrameBufferRequirements object that was constructed with the FrameBufferRequirements object that the client
	 * passed to the createFrameBuffer method
	 */
	public FrameBufferRequirements getFrameBufferRequirements() {
		return new FrameBufferRequirements(this.frameBufferRequirements);
	}
	/**
	 * Changes the FrameBufferRequirements object in this FrameBuffer to a copy of the one that was passed as an argument.
	 * @param frameBufferRequirements
	 */
	public void setFrameBufferRequirements(FrameBufferRequirements frameBufferRequirements) {
		this.frameBufferRequirements = new FrameBufferRequirements(frameBufferRequirements);
	}

	@Override
	public String toString(){
		String s = "";
		s += "FrameBuffer[";
		//Store component1
		s += "component1(";
		// Only the row count (first dimension) of each plane is reported.
		if(null != component1){s += component1.length;} else {s += "null";}
		s += ")";
		//Store component2
		s += " component2(";
		if(null != component2){s += component2.length;} else {s += "null";}
		s += ")";
		//Store component3
		s += " component3(";
		if(null != component3){s += component3.length;} else {s += "null";}
		s += ")";
		//Store component4
		s += " component4(";
		if(null != component4){s += component4.length;} else {s += "null";}
		s += ")";
		//Store componentRaw
		s += " componentRaw(";
		if(null != componentRaw){s += componentRaw.length;} else {s += "null";}
		s += ")";
		//Store FrameInfo if non-Null passed to constructor
		s+=" frameInfo[";
		if (null != frameInfo) {
			s+=frameInfo.toString();
		}
		else {
			s+="null";
		}
		s+="]";
		//Store FrameBufferRequirements if non-Null stored with FrameBuffer
		s+=" frameBufferRequirements[";
		if (null != frameBufferRequirements) {
			s+=frameBufferRequirements.toString();
		}
		else {
			s+="null";
		}
		s+="]";
		s += "]";
		return s;
	}
}
