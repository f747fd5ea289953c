/*
 * Swing file-chooser filter that keeps directories plus files ending in .BINARY or .BIN, in any
 * letter case.
 */
package org.zalsavik.Filters;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class BINARYFilter extends FileFilter {
	@Override
	public boolean accept(File f) {
		String binaryExt = ".BINARY";
		String binExt = ".BIN";

		if (f.isDirectory()) {
			return true;
		}

		String upperName = f.getName().toUpperCase();

		// Each test compares the whole tail after the last match, so for "A.BINARY" the .BIN test
		// sees ".BINARY" and fails; only this test accepts that name.
		if ((upperName.lastIndexOf(binaryExt) > 0)
				&& (binaryExt.equals(upperName.substring(upperName
						.lastIndexOf(binaryExt))))) {
			return true;
		}
		if ((upperName.lastIndexOf(binExt) > 0)
				&& (binExt.equals(upperName.substring(upperName
						.lastIndexOf(binExt))))) {
			return true;
		}

		return false;
	}

	@Override
	public String getDescription() {
		return "Popreller Tool compiled program files (.binary, .bin)";
	}
}
