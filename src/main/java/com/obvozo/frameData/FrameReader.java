/*
 * Declares a frame source that opens a named stream, reports its FrameInfo and frame count,
 * accepts buffer requirements and reads frames by index.
 */
package com.obvozo.frameData;

import java.io.IOException;

public interface FrameReader {
	
	public void open(String stream) throws IOException;
	
	public FrameInfo getFrameInfo();
	
	public void setFrameBufferRequirements(FrameBufferRequirements frameBufferRequirements);

	public int frameCount();
	
	public FrameBuffer readFrame(int frameIndex) throws IOException;

}
