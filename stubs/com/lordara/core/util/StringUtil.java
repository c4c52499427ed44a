package com.lordara.core.util;

/**
 * Stand-in for the maker's string helpers (not served by any registry).
 */
public class StringUtil {
	public static boolean isNull(String s) {
		return s == null;
	}

	public static boolean isNullEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static String emptyToNull(String s) {
		return isNullEmpty(s) ? null : s;
	}
}
