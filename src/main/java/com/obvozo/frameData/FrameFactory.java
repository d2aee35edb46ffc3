/*
 * Picks a frame reader or writer from the text after the last dot of a filename, compared
 * case-insensitively, then opens or creates that file before returning it. Callers get null when
 * the extension is unknown or when the open or create throws an IOException, so each result must
 * be null-checked.
 */
package com.obvozo.frameData;

import java.io.IOException;

//--------------------------------------------------------------------------
//	FrameFactory
//--------------------------------------------------------------------------
/**
	Generate frame readers and writers.
*/
public class FrameFactory {

	
	/**
	 * A name with no dot becomes a TPG source only when it starts with "TPG"; once a dot is
	 * present, the TPG prefix is never checked.
	 */
	public static FrameReader makeReader(String filename) {
		FrameReader frameReader = null;
		int pos = filename.lastIndexOf('.');
		if (-1 < pos) {
			// The substring keeps the dot, so "clip001.YUV8" yields ".yuv8" after lowercasing and
			// matches the first branch.
			String extension = filename.substring(pos);
			extension = extension.toLowerCase();
			if (extension.equals(".yuv8")) {
				frameReader = new FileTypeYUV8();
			} else if (extension.equals(".yuv10")) {
				frameReader = new FileTypeYUV10();
			} else if (extension.equals(".yuv10_6")) {
				frameReader = new FileTypeYUV10_6();
			} else if (extension.equals(".yuv16")) {
				frameReader = new FileTypeYUV16();
			} else if (extension.equals(".sgi")) {
				frameReader = new FileTypeSGI();
			} else if ((extension.equals(".png")) || (extension.equals(".jpg")) || (extension.equals(".bmp"))) {
				frameReader = new FileTypeNative();
			} else if (extension.equals(".dpx")) {
				frameReader = new FileTypeDPX();
			} else if (extension.equals(".cin")) {
				frameReader = new FileTypeCIN();
			} else if (extension.equals(".mov")) {
				frameReader = new FileTypeMOV();
			} else if ((extension.equals(".bin")) || (extension.equals(".vc3")) || (extension.equals(".hd"))) {
				// ".hd" is accepted only for reading; makeWriter has no ".hd" branch.
				frameReader = new FileTypeBIN();
			} else if (extension.equals(".argb16")) {
				frameReader = new FileTypeARGB16();
			}
		} else if (filename.startsWith("TPG")) {
			frameReader = new FrameSourceTPG();
		}
		if (null != frameReader) {
			// An IOException is printed and no reader is returned.
			try {
				frameReader.open(filename);
			} catch (IOException e) {
				e.printStackTrace();
				frameReader = null;
			}
		}
		return frameReader;
	}
	
	/**
	 * Accepts fewer extensions than makeReader, ".lumchr" is write-only, and a name without a dot
	 * always returns null.
	 */
	public static FrameWriter makeWriter(String filename) {
		FrameWriter frameWriter = null;
		int pos = filename.lastIndexOf('.');
		if (-1 < pos) {
			String extension = filename.substring(pos);
			extension = extension.toLowerCase();
			if (extension.equals(".yuv8")) {
				frameWriter = new FileTypeYUV8();
			} else if ((extension.equals(".png")) || (extension.equals(".jpg")) || (extension.equals(".bmp"))) {
				frameWriter = new FileTypeNative();
			} else if (extension.equals(".mov")) {
				frameWriter = new FileTypeMOV();
			} else if ((extension.equals(".bin")) || (extension.equals(".vc3"))) {
				frameWriter = new FileTypeBIN();
			} else if (extension.equals(".argb16")) {
				frameWriter = new FileTypeARGB16();
			} else if (extension.equals(".lumchr")) {
				frameWriter = new FileTypeLumChr();
			}
		}
		if (null != frameWriter) {
			// A failed create is printed and no writer is returned.
			try {
				frameWriter.create(filename);
			} catch (IOException e) {
				e.printStackTrace();
				frameWriter = null;
			}
		}
		return frameWriter;
	}
}
