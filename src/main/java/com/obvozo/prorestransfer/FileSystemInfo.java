/*
 * Finds the file system holding a path and returns the binary exponent of the largest file it
 * allows. macOS and other non-Windows systems parse the output of the mount command to find the
 * mount point containing the path; Windows asks Kernel32 for the drive's file system name. Names
 * without a matching descriptor map to 63; -1 means no file system was found.
 */
package com.obvozo.prorestransfer;

import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.ptr.IntByReference;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class FileSystemInfo {
	// binary exponent for largest possible file for a file system
    private enum FileSystemDescriptor
    {
    	MSDOS("msdos", 32),
    	VFAT("vfat", 32),
        UMSDOS("umsdos", 32),
        FAT32("fat32", 32),
        NTFS("ntfs", 40),
        EXFAT("exfat", 50),
        HFSPLUS("hfs", 60),
        UNKNOWN("Unknown", 63),
        ;

        private final String name;
        private final int log2MaxFileSize;	// binary exponent for largest possible file

        FileSystemDescriptor(String name, int log2MaxFileSize)
        {
            this.name = name;
            this.log2MaxFileSize = log2MaxFileSize;
        }

        /**
         * Trims and lowercases the name, then needs an exact match, e.g. " NTFS" gives NTFS and
         * 40; any other name gives UNKNOWN, whose mixed-case name is never matched itself.
         */
        static FileSystemDescriptor fromString(String fsdStr)
        {
            FileSystemDescriptor fileSystemDescriptor = FileSystemDescriptor.UNKNOWN;
            
            fsdStr = fsdStr.trim();
            fsdStr = fsdStr.toLowerCase();
            for (FileSystemDescriptor value : FileSystemDescriptor.values())
                if (value.name.contentEquals(fsdStr)) {
                    fileSystemDescriptor = value;
                    break;
                }
            
            return fileSystemDescriptor;
        }
    }

	// Returns -1 if the file system of the path couldn't be determined.
    public static int GetLog2MaxFileSize(String path)
    {
    	int log2MaxFileSize = -1;
    	String os = System.getProperty("os.name");

		try
		{
	    	// Lines look like "device on /Volumes/My Disk (apfs, local)": tokens after "on" are
	    	// rejoined with spaces until one starts with "(" and ends with ",", here "(apfs,",
	    	// which loses its parentheses to become "apfs". The first matching line wins.
	    	if (os.startsWith("Mac OS"))
	    	{
	    		Process process = Runtime.getRuntime().exec("mount");
	    		BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
	    		String s;
				for(s = br.readLine(); null != s; s = br.readLine() )
				{
					String []ss = s.split(" ");
					if( 4 <= ss.length && ss[1].contentEquals("on") )
					{
						String fs_path = ss[2];
						int idx = 3;
						while(ss.length > idx)
						{
							if(ss[idx].startsWith("(") && ss[idx].endsWith(","))
								break;
							fs_path += " " + ss[idx];
							idx++;
						}
						
						// A one-character mount point such as "/" matches only the identical path;
						// longer ones match by prefix.
						if(ss.length > idx && ((1 < fs_path.length() && path.startsWith(fs_path)) || (1 == fs_path.length() && path.contentEquals(fs_path)))) // need this check for root path
						{
							String filesystem = ss[idx];
							filesystem = filesystem.substring(1, filesystem.length()-1);
							FileSystemDescriptor fsd = FileSystemDescriptor.fromString(filesystem);
							log2MaxFileSize = fsd.log2MaxFileSize;
							break;
						}
					}
				}
				
				process.waitFor();
				process.destroy();
	    	}
	    	else if (os.startsWith("Windows"))
	    	{
	    		String filesystem = getFileSystemName(path);
	    		if(0 < filesystem.length())
	    		{
		    		filesystem = filesystem.toLowerCase();
		    		FileSystemDescriptor fsd = FileSystemDescriptor.fromString(filesystem);
		    		log2MaxFileSize = fsd.log2MaxFileSize;
	    		}
			}
    		else
    		{
	    		Process process = Runtime.getRuntime().exec("mount");
	    		BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
	    		String s;
	    		// Lines look like "device on /home/my data type ext4 (rw)": tokens between "on"
	    		// and "type" are rejoined into the mount path and the token after "type" is the
	    		// file system.
	    		int longest = 0;	// the longest mount path that holds the path wins
				for(s = br.readLine(); null != s; s = br.readLine() )
				{
					String []ss = s.split(" ");
					if( 6 <= ss.length && ss[1].contentEquals("on") )
					{
						int idx = 2;
						while(ss.length > idx)
						{
							if(ss[idx].contentEquals("type"))
								break;
							idx++;
						}
						
						if(ss.length > idx)
						{
							String fs_path = ss[2];
							int i = idx;
							idx = 3;
							while(i > idx)
								fs_path += " " + ss[idx++];
							// A prefix match requires a following "/", so "/mnt/a" does not claim
							// "/mnt/ab/x".
							if(longest < fs_path.length() && ((1 < fs_path.length() && path.startsWith(fs_path + "/")) || path.contentEquals(fs_path))) // need this check for root path
							{
								FileSystemDescriptor fsd = FileSystemDescriptor.fromString(ss[i + 1]);
								log2MaxFileSize = fsd.log2MaxFileSize;
								longest = fs_path.length();
							}
						}
					}
				}
				
				process.waitFor();
				process.destroy();
    		}
		} catch(IOException e) {
		} catch (InterruptedException e) {
		}

		// If mount can't be run or waiting is interrupted, the value found so far, or -1, is
		// returned.
		return log2MaxFileSize;
    }

    /**
     * Only drive-letter paths are queried: "C:\data\x.dpx" becomes "C:\"; anything else returns an
     * empty name, which GetLog2MaxFileSize treats as unknown, returning -1.
     */
    static String getFileSystemName(String mntPnt)
    {
        char[] lpVolumeNameBuffer = new char[256];
        WinDef.DWORD nVolumeNameSize = new WinDef.DWORD(256);
        IntByReference lpVolumeSerialNumber = new IntByReference();
        IntByReference lpMaximumComponentLength = new IntByReference();
        IntByReference lpFileSystemFlags = new IntByReference();
        char[] lpFileSystemNameBuffer = new char[256];
        WinDef.DWORD nFileSystemNameSize = new WinDef.DWORD(256);
        lpVolumeSerialNumber.setValue(0);
        lpMaximumComponentLength.setValue(256);
        lpFileSystemFlags.setValue(0);
        String file_system_name = "";
        
        // change root path to format that API expects
        mntPnt = mntPnt.substring(0,2);

       if(mntPnt.matches("^[A-Za-z]:"))
       {
            // volume information is stored in drive's root directory
            mntPnt += "\\";

            try
            {
                ExtendedKernel32.INSTANCE.GetVolumeInformation(
                    mntPnt,
                    lpVolumeNameBuffer,
                    nVolumeNameSize,
                    lpVolumeSerialNumber,
                    lpMaximumComponentLength,
                    lpFileSystemFlags,
                    lpFileSystemNameBuffer,
                    nFileSystemNameSize
                );
                // trim also strips the NUL padding after the name in the 256-char buffer.
                file_system_name = new String(lpFileSystemNameBuffer);
        		file_system_name = file_system_name.trim();
            }
            catch(java.lang.UnsatisfiedLinkError e)
            {
                // On a failed load the error is logged and the empty name is returned.
                Logger.INSTANCE.addError("failed to load Kernel32.dll or a dependency, unable to determine file system type");
            }
        }

        return file_system_name;
    }
}
