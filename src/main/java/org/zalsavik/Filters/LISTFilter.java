/*
 * Swing file-chooser filter that keeps directories and files ending in .LST, .LIST or .TXT, in any
 * case; the endings sit in protected fields, so a subclass can assign other ones.
 */
package org.zalsavik.Filters;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class LISTFilter extends FileFilter {
	protected String ext0 = ".LST";
	protected String ext1 = ".LIST";
	protected String ext2 = ".TXT";

	@Override
	public boolean accept(File f) {
		if (f.isDirectory()) {
			return true;
		}

		String upperName = f.getName().toUpperCase();

		// The endings are checked in order and the first match returns true; a name ending in none
		// of them falls through to false.
		if ((upperName.lastIndexOf(ext0) > 0)
				&& (ext0.equals(upperName.substring(upperName
						.lastIndexOf(ext0))))) {
			return true;
		} else if ((upperName.lastIndexOf(ext1) > 0)
				&& (ext1.equals(upperName.substring(upperName
						.lastIndexOf(ext1))))) {
			return true;
		} else if (upperName.lastIndexOf(ext2) > 0
				&& ext2.equals(upperName.substring(upperName
						.lastIndexOf(ext2)))) {
			return true;
		}

		return false;
	}

	@Override
	public String getDescription() {
		return "BST listings (.lst, .list, .txt)";
	}
}
