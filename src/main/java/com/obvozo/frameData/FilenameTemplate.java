package com.obvozo.frameData;

import java.io.File;
import java.io.FilenameFilter;

//--------------------------------------------------------------------------
//	FilenameTemplate
//--------------------------------------------------------------------------
/**
* Extract filename template and frame count from a data filename.
*/
public class FilenameTemplate {
	
	//==========================================================================
	//	FileIndexPosData class
	//==========================================================================
	/**
	* Digit index position.
	*/
	private class FileIndexPosData {
		public int exponent = 0;
		public int startIndex = 0;
		/**
		 * Stays -1 when no numeric index is found; callers test with "-1 < pos".
		 */
		public int pos = -1;
	}
	
	//==========================================================================
	//	CustomFilenameFilter class
	//==========================================================================
	/**
	* Filter for static filename extension.
	*/
	private class CustomFilenameFilter implements FilenameFilter {
        private String extension;
		
		/**
		* Constructor
		*/
        CustomFilenameFilter(String extension) {
            this.extension = extension;
        }
 
		/**
		* Filter condition
		*/
        @Override
		public boolean accept(File parent, String name) {
            return (name.endsWith(extension));
        }
    }
	
	//==========================================================================
	//	Members
	//==========================================================================
    private String filenameTemplate;
	private int frameCount;
	private int startIndex;
	private long sequenceSize;	// total bytes

	//==========================================================================
	//	Access methods
	//==========================================================================
	/**
	* Returns the parsed frame count
	*/
	public int getFrameCount() {
		return frameCount;
	}
	
	/**
	* Returns the starting frame index
	*/
	public int getStartIndex() {
		return startIndex;
	}
	
	/**
	* Returns the parsed filename template
	*/
	public String getTemplate() {
		return filenameTemplate;
	}
	
	/**
	* Returns the total size of the sequence in bytes
	*/
	public long getSequenceSize() {
		return sequenceSize;
	}

	//==========================================================================
	//	Constructor
	//==========================================================================
	/**
	* Construct filename template from known filename.  Calculate frame count for file sequence
	*/
	public FilenameTemplate(String filename) {
		FileIndexPosData fileIndexPos = new FileIndexPosData();
		
		// Build filename template
		buildFilenameTemplate(filename, fileIndexPos);
		if (-1 < fileIndexPos.pos) {
			// Update frame count/size
			String prefix = filenameTemplate.substring(0, fileIndexPos.pos);
			// The postfix is cut from the filename, not the template, skipping the digits. For
			// "clip0107.dpx", pos 4 and exponent 4 give prefix "clip" and postfix ".dpx".
			String postfix = filename.substring(fileIndexPos.pos + fileIndexPos.exponent);
			
			// Split off the parent directory
			File parentDirectory = null;
			int pos = filenameTemplate.lastIndexOf('/');
			if (-1 < pos) {
				parentDirectory = new File(filenameTemplate.substring(0, pos));
				// The prefix carries the directory, so strip it to compare with the bare names
				// that listFiles returns. Only '/' is treated as a separator.
				prefix = prefix.substring(pos + 1);
			} else {
				parentDirectory = new File(".");
			}
			
			// Detect filename matches
			File[] fileList = parentDirectory.listFiles(new CustomFilenameFilter(postfix));
			int exponent = fileIndexPos.exponent;
			for (File f : fileList) {
				String entryName = f.getName();
				if ((!f.isHidden()) && (!entryName.startsWith(".")) && (!entryName.startsWith("$")) && (entryName.endsWith(postfix))) {
					findFileIndexPos(entryName, fileIndexPos);
					// An entry matches only with the same digit count at the same offset, the same
					// prefix and the same postfix. So "clip0107.dpx" matches "clip0200.dpx" but
					// not "clip00107.dpx" or "take0107.dpx".
					if ((-1 < fileIndexPos.pos) && (fileIndexPos.exponent == exponent) && (fileIndexPos.pos == prefix.length()) && (entryName.startsWith(prefix)) && (entryName.length() - fileIndexPos.exponent - fileIndexPos.pos == postfix.length()) && (entryName.endsWith(postfix))) {
						// entryMatch
						if (fileIndexPos.startIndex >= startIndex) {
							frameCount++;
							sequenceSize += f.length();
						}
					}
				}
			}
		} else {
			// Single filename match
			frameCount = 1;
			File file = new File(filenameTemplate);
			sequenceSize = file.length();
		}
	}
	
	//==========================================================================
	//	Build resolved filename
	//==========================================================================
	/**
	* Build filename template with printf string (ex. file%03d.yuv) and store
	* the starting index.  If the filename has no numeric index, the filename
	* itself is used as the template.
	*/
	private void buildFilenameTemplate(String filename, FileIndexPosData fileIndexPos) {
		
		// Locate the numeric file index
		findFileIndexPos(filename, fileIndexPos);
		if (-1 < fileIndexPos.pos) {
			// File index found
			filenameTemplate = filename.substring(0, fileIndexPos.pos);
			if (0 < fileIndexPos.exponent) {
				filenameTemplate = filenameTemplate.concat("%0" + fileIndexPos.exponent + "d");
			}
			// The extension always starts at the last '.', so the template is prefix, "%0Nd" and
			// extension, e.g. "clip%04d.dpx".
			int pos = filename.lastIndexOf('.');
			if (-1 < pos) {
				filenameTemplate = filenameTemplate.concat(filename.substring(pos));
			}
			// Set starting index
			startIndex = fileIndexPos.startIndex;
		} else {
			// No file index; filename is actual filename
			filenameTemplate = filename;
		}
	}

	//==========================================================================
	//	Find filename index position
	//==========================================================================
	/**
	* Find the digit exponent, starting index and char position in the filename string.
	*/
	private void findFileIndexPos(String filename, FileIndexPosData fileIndexPos) {
		
		// Find '.' extension
		int pos = filename.lastIndexOf('.');
		if (-1 == pos) {
			// With no extension, digits at the very end of the name are parsed.
			pos = filename.length();
		}
		
		// Parse text preceeding '.' extension for file index
		fileIndexPos.exponent = 0;
		fileIndexPos.startIndex = 0;
		// pos 0 means the name starts with '.', so nothing precedes the extension.
		if (0 < pos) {
			int index = pos;
			int multiplier = 1;
			// Scans backward from just before the '.', and each digit is worth ten times the
			// previous one. "clip0107" gives startIndex 107 and exponent 4.
			while (0 < index--) {
				char c = filename.charAt(index);
				if ((('0' <= c) && ('9' >= c))) {
					fileIndexPos.startIndex += (c - '0') * multiplier;
					fileIndexPos.exponent++;
					multiplier *= 10;
				} else {
					break;
				}
			}
			if (0 < fileIndexPos.exponent) {
				// Numeric index found
				fileIndexPos.pos = index + 1;
			} else {
				// No numeric index
				fileIndexPos.pos = -1;
			}
		} else {
			fileIndexPos.pos = -1;
		}
	}
}
