package com.obvozo.prorestransfer;

import java.io.File;
import java.io.IOException;

/**
 * Derives a printf-style template from one frame's filename and counts matching frames in the same
 * directory.
 */
public class FilenameTemplate
{
	private int frameCount;
	private int startIndex;
	private String filenameTemplate;
	private long sequenceSize;	// total sequence size

	public FilenameTemplate(String filename) throws IOException
	{
		FileIndexPosData fipd = new FileIndexPosData();

		buildFilenameTemplate(filename, fipd);

		// E.g. "/clips/CLIP_L.0001.dpx" gives template "/clips/CLIP_L.%04d.dpx", prefix "CLIP_L.",
		// postfix ".dpx" and startIndex 1.
		if(-1 < fipd.pos)	// this means that the input filename consists of [prefix] + [index number] + [file extension]
		{
			File templateFile = new File(filenameTemplate.substring(0, fipd.pos));
			String filePrefix = templateFile.getName();	// this excludes the path before the actual filename (which is this file's prefix)
			String filePostfix = filename.substring(fipd.pos + fipd.exponent);	// this includes characters after the number index portion.
																				// For example, this can be like ".dpx".

			File file = new File(filenameTemplate);
			File dir = new File(file.getParent());
			
			File[] fileList = dir.listFiles();

			int e = fipd.exponent;
			for(File f : fileList)
			{
				String fileName = f.getName();
				if(false == f.isHidden() &&
					false ==  fileName.startsWith(".") &&
					false == fileName.startsWith("$") &&
					true == fileName.endsWith(filePostfix))
				{
					findFileIndexPos(fileName, fipd);
					// A file counts only with the same prefix, postfix and digit width, so
					// "CLIP_L.01000.dpx" is skipped next to four-digit frames.
					if(-1 < fipd.pos &&
						fipd.exponent == e &&
						fipd.pos == filePrefix.length() &&
						fileName.startsWith(filePrefix) &&
						fileName.length() - fipd.exponent - fipd.pos == filePostfix.length() &&
						fileName.endsWith(filePostfix))
					{
						// Frames numbered below the start are excluded; frameCount counts files
						// and does not check that the indexes are contiguous.
						if(fipd.startIndex >= startIndex)
						{
							frameCount++;
							sequenceSize += f.length();
						}
					}
				}
			}
		}
		else	// only one image file in this sequence
		{
			// Without digits, startIndex stays 0.
			frameCount = 1;
			File file = new File(filenameTemplate);
			sequenceSize = file.length();
		}
	}

	public int getFrameCount()
	{
		return frameCount;
	}
	
	public int getStartIndex()
	{
		return startIndex;
	}
	
	public String getTemplate()
	{
		return filenameTemplate;
	}

	public long getSequenceSize()
	{
		return sequenceSize;
	}

	private void buildFilenameTemplate(String filename, FileIndexPosData fipd)
	{
		findFileIndexPos(filename, fipd);
		
		if(-1 < fipd.pos)
		{
			filenameTemplate = filename.substring(0, fipd.pos);
			
			if(0 < fipd.exponent)	filenameTemplate = filenameTemplate.concat("%0" + fipd.exponent + "d");	// e.g. case: CLIP_L.0001.dpx
			
			int pos = filename.lastIndexOf('.');
			if(pos < filename.lastIndexOf(File.separatorChar))	pos = -1;	// a dot in a folder name is no extension
			// The last '.' lies after the digits, so the extension follows the "%0Nd" directly;
			// without a dot the template ends at the digits.
			if(-1 < pos)	filenameTemplate = filenameTemplate.concat(filename.substring(pos));
			
			startIndex = fipd.startIndex;
		}
		else	// no index number, use the filename as is
			filenameTemplate = filename;
	}

	private void findFileIndexPos(String filename, FileIndexPosData fipd)
	{
		int pos = filename.lastIndexOf('.');
		if(pos < filename.lastIndexOf(File.separatorChar))	pos = -1;	// a dot in a folder name is no extension
		
		if(-1 == pos)	pos = filename.length();	// e.g. case of SystemInfo without ".txt". handle same as regular case

		// count the digits right before the extension, e.g. "CLIP_0010.dpx" -> 4; pos is -1 if there are none.
		fipd.exponent = 0;
		fipd.startIndex = 0;
		// A name starting with '.' has nothing before the extension to hold an index.
		if(0 < pos)	// if 0, that's invalid case
		{
			int i = pos;
			int ten_expo10 = 1;
			while(0 < i--)
			{
				char c = filename.charAt(i);
				if('0' > c || '9' < c)	break;
				
				// Digits are read right to left: "0123" gives 3 + 20 + 100 = 123 with exponent 4.
				fipd.startIndex += (c - '0') * ten_expo10;
				fipd.exponent++;
				ten_expo10 *= 10;
			}
			
			// pos is the index of the first digit.
			if(0 < fipd.exponent)	fipd.pos = i+1;
			else					fipd.pos = -1;	// no number found in frame index of filename
		}
		else fipd.pos = -1;
	}
	
	private class FileIndexPosData
	{
		public int exponent;
		public int startIndex;
		public int pos;
		
		public FileIndexPosData()
		{
			exponent = 0;
			startIndex = 0;
			pos = -1;
		}
	};
	
	@Override
	public String toString()
	{
		String s = "frameCount(" + frameCount + ")";
		s += ",startIndex(" + startIndex +")";
		s += ",filenameTemplate(" + filenameTemplate +")";
		
		return s;
	}
}
