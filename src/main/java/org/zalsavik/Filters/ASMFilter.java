/*
 * Swing file-chooser filter that shows every directory, so the user can browse, plus any file
 * whose upper-cased name ends in .PASM or .SPIN.
 */
package org.zalsavik.Filters;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class ASMFilter extends FileFilter {
	@Override
	public boolean accept(File f) {
		String pasmExt = ".PASM";
		String spinExt = ".SPIN";

		if (f.isDirectory()) {
			return true;
		}

		String upperName = f.getName().toUpperCase();

		// An index above zero also rejects a name that is only the extension, such as ".spin".
		if ((upperName.lastIndexOf(pasmExt) > 0)
				&& (pasmExt.equalsIgnoreCase(upperName.substring(upperName
						.lastIndexOf(pasmExt))))) {
			return true;
		}
		if ((upperName.lastIndexOf(spinExt) > 0)
				&& (spinExt.equalsIgnoreCase(upperName.substring(upperName
						.lastIndexOf(spinExt))))) {
			return true;
		}

		return false;
	}

	@Override
	public String getDescription() {
		return "Propeller source files (.pasm, .spin)";
	}
}
