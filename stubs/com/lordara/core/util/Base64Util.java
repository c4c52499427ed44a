package com.lordara.core.util;

import java.util.Base64;

/**
 * Stand-in for the maker's Base64 helper (not served by any registry), on java.util.Base64.
 * decode skips line breaks and any other character outside the alphabet.
 */
public class Base64Util {
	public static byte[] decode(byte[] data) {
		return Base64.getMimeDecoder().decode(data);
	}

	/**
	 * @param oneLine true: no line breaks; false: MIME lines of 76 characters
	 */
	public static byte[] encode(byte[] data, boolean oneLine) {
		return (oneLine ? Base64.getEncoder() : Base64.getMimeEncoder()).encode(data);
	}
}
