/*
 * Abstract base for frame file formats that read and write one frame per file. It holds the
 * streams, channels, frame geometry, buffer requirements and filename template that subclasses
 * fill in open, create, readFrame and writeFrame. Frame count and frame info come from this shared
 * state, so open or create must run before frames are read or counted.
 */
package com.obvozo.frameData;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public abstract class FileType implements FrameReader, FrameWriter
{
	protected FileInputStream		inputStream;
	protected FileOutputStream		outputStream;
	protected FileChannel			inputStreamChannel;
	protected FileChannel			outputStreamChannel;
	protected FrameInfo				frameInfo;
	protected FrameBufferRequirements frameBufferRequirements;
	protected FilenameTemplate		filenameTemplate;

	public abstract void open(String filename) throws IOException;

	@Override
	public FrameInfo getFrameInfo() {
		return frameInfo;
	}

	public void setFrameBufferRequirements(FrameBufferRequirements requirements) {
		if (frameBufferRequirements != requirements) {
			frameBufferRequirements = requirements;
		}
	}

	@Override
	public int frameCount() {
		
		// Stays 0 until open or create has set the template.
		int retValue = 0;

		if (null != filenameTemplate) {
			retValue = filenameTemplate.getFrameCount();
		}
		return retValue;
	}
	
	@Override
	public abstract FrameBuffer readFrame(int frame) throws IOException;

	@Override
	public abstract void create(String filename) throws IOException; 
	
	@Override
	public void setFrameInfo(FrameInfo frameInfo) {
		this.frameInfo = frameInfo;
	}

	@Override
	public abstract void writeFrame(FrameBuffer writeBuf, int frame) throws IOException;

}
