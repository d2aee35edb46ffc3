package com.obvozo.prorestransfer;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * The source chooser's filter: folders and QuickTime movies (.mov in any letter case).
 */
class CustomFileFilter extends FileFilter {

	@Override
	public boolean accept(File file) {
		return (true == file.isDirectory()) || (true == file.getName().toLowerCase().endsWith(".mov"));
	}

	@Override
	public String getDescription() {
		return "Folders and QuickTime movies (*.mov)";
	}
}
