/*
 * Swing file-chooser filter that keeps directories and files whose name ends in the compound
 * suffix .PAVRSIM.PREFS.XML, ignoring case.
 */
package org.zalsavik.Filters;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class PROPSFilter extends FileFilter {
	@Override
	public boolean accept(File f) {
		String extension = ".PAVRSIM.PREFS.XML";

		if (f.isDirectory()) {
			return true;
		}

		String upperName = f.getName().toUpperCase();

		// Only the full suffix counts, so "a.prefs.xml" is rejected because it lacks the middle
		// part.
		if ((upperName.lastIndexOf(extension) > 0)
				&& (extension.equals(upperName.substring(upperName
						.lastIndexOf(extension))))) {
			return true;
		}

		return false;
	}

	@Override
	public String getDescription() {
		return "pAVRSim preferencies files (*.pavrsim.prefs.xml)";
	}
}
