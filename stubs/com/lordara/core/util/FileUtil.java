package com.lordara.core.util;

import java.io.File;

/**
 * Stand-in for the maker's file helpers (not served by any registry).
 */
public class FileUtil {
	public static boolean createDirectory(String path) {
		File dir = new File(path);
		return dir.isDirectory() || dir.mkdirs();
	}

	public static boolean createDirectory(String parent, String child) {
		return createDirectory(new File(parent, child).getPath());
	}
}
