/*
 * Declares a frame sink that creates a named stream, takes a FrameInfo, writes frames by index and
 * closes.
 */
package com.obvozo.frameData;

import java.io.IOException;

public interface FrameWriter {
	
	public void create(String stream) throws IOException;

	public void setFrameInfo(FrameInfo frameInfo);
	
	public void writeFrame(FrameBuffer frameBuffer, int frameIndex) throws IOException;

	public void close() throws IOException;

}
