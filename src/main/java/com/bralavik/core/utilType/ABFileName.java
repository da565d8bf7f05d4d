/*
 * Splits a path string into directory, name and extension, using the platform path separator and
 * the last dot.
 */
package com.bralavik.core.utilType;

import java.io.File;

public class ABFileName {
	private String mFullPath;
	private char pathSeparator, extensionSeparator;

	public ABFileName(String str) {
		mFullPath = str;
		pathSeparator = File.separatorChar;
		extensionSeparator = '.';
	}

	public String extension() {
		int dot = mFullPath.lastIndexOf(extensionSeparator);
		// With no dot, lastIndexOf gives -1 and the whole string is returned. A dot in a directory
		// name counts too, so "/a.d/b" gives "d/b".
		return mFullPath.substring(dot + 1);
	}

	public String filenameWithExt() {
		int sep = mFullPath.lastIndexOf(pathSeparator);
		return mFullPath.substring(sep + 1, mFullPath.length());
	}

	/**
	 * For "/a/b.txt" this gives "b"; a name with no dot after the last separator comes back whole.
	 */
	public String filename() {
		int dot = mFullPath.lastIndexOf(extensionSeparator);
		int sep = mFullPath.lastIndexOf(pathSeparator);
		return mFullPath.substring(sep + 1, dot > sep ? dot : mFullPath.length());
	}

	public String path() {
		int sep = mFullPath.lastIndexOf(pathSeparator);
		// For "/a/b.txt" this gives "/a", without the trailing separator.
		return mFullPath.substring(0, sep);
	}

}
