package com.lordara.core.exception;

/**
 * Stand-in for the maker's base exception (not served by any registry): an error code and a text,
 * shown with the product's short name and version that InitializeServlet sets.
 */
public class IniSafeException extends Exception {
	private static final long serialVersionUID = 1L;
	private static String productName;
	private static String productShortName;
	private static String productVersion;

	public IniSafeException(int errCode, String errMsg) {
		super(format(errCode, errMsg));
	}

	public IniSafeException(Exception e, int errCode) {
		this(e, errCode, null);
	}

	public IniSafeException(Exception e, int errCode, String errMsg) {
		super(format(errCode, errMsg), e);
	}

	private static String format(int errCode, String errMsg) {
		return "[" + productName + " (" + productShortName + ") " + productVersion + "] " + errCode
				+ (errMsg == null ? "" : " : " + errMsg);
	}

	public static void initProductName(String name) { productName = name; }
	public static void initProductShortName(String name) { productShortName = name; }
	public static void initProductVersion(String version) { productVersion = version; }
}
