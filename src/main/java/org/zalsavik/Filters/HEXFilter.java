/*
 * Swing file-chooser filter that keeps directories and files ending in .HEX, matched without
 * regard to letter case.
 */
package org.zalsavik.Filters;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class HEXFilter extends FileFilter {
	@Override
	public boolean accept(File f) {
		String extension = ".HEX";

		if (f.isDirectory()) {
			return true;
		}

		String upperName = f.getName().toUpperCase();

		// Matching on the upper-cased name lets "data.hex" and "DATA.Hex" both pass.
		if ((upperName.lastIndexOf(extension) > 0)
				&& (extension.equals(upperName.substring(upperName
						.lastIndexOf(extension))))) {
			return true;
		}

		return false;
	}

	@Override
	public String getDescription() {
		return "Intel HEX data files";
	}
}
