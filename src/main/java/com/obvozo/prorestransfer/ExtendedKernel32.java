/*
 * JNA binding to the Windows Kernel32 library exposing GetVolumeInformation, used to read a
 * drive's file system name.
 */
package com.obvozo.prorestransfer;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIFunctionMapper;
import com.sun.jna.win32.W32APITypeMapper;

import java.util.HashMap;
import java.util.Map;

public interface ExtendedKernel32 extends StdCallLibrary
{
    @SuppressWarnings("serial")
	public static final Map<String, Object> WIN32API_OPTIONS = new HashMap<String, Object>()
    {
		{
			// Unicode mappers bind calls to the wide-character API variants, so Strings and char
			// buffers travel as UTF-16.
			put(Library.OPTION_FUNCTION_MAPPER, W32APIFunctionMapper.UNICODE);
			put(Library.OPTION_TYPE_MAPPER,     W32APITypeMapper.UNICODE);
		}
    };
    
    ExtendedKernel32 INSTANCE = Native.loadLibrary("Kernel32", ExtendedKernel32.class, WIN32API_OPTIONS);
    
    /**
     * Buffer sizes are given in chars and must match the arrays passed; the call returns false if
     * it fails.
     */
    boolean GetVolumeInformation(
            String lpRootPathName,
            char[] lpVolumeNameBuffer,
            WinDef.DWORD nVolumeNameSize,
            IntByReference lpVolumeSerialNumber,
            IntByReference lpMaximumComponentLength,
            IntByReference lpFileSystemFlags,
            char[] lpFileSystemNameBuffer,
            WinDef.DWORD nFileSystemNameSize
    );
}
