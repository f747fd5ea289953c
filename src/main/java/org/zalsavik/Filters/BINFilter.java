/*
 * Swing file-chooser filter that keeps directories and files whose upper-cased name ends in .BIN.
 */
package org.zalsavik.Filters;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class BINFilter extends FileFilter {
	@Override
	public boolean accept(File f) {
		String binExt = ".BIN";

		if (f.isDirectory()) {
			return true;
		}

		String upperName = f.getName().toUpperCase();

		// "PROG.BIN" passes because lastIndexOf gives 4 and the tail is ".BIN"; a bare ".bin"
		// gives 0 and fails.
		if ((upperName.lastIndexOf(binExt) > 0)
				&& (binExt.equals(upperName.substring(upperName
						.lastIndexOf(binExt))))) {
			return true;
		}

		return false;
	}

	@Override
	public String getDescription() {
		return "pPropellerSim compiled assembler files (headerless) (.bin)";
	}
}
