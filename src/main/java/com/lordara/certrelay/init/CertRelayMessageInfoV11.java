/*
 * Message key names used on the V11 path. Each constant holds its own name as its value and is
 * passed to the inherited getMessage methods. Those methods read the text for that key from the
 * "message" list of the CertRelayInfo properties.
 */
package com.lordara.certrelay.init;

public class CertRelayMessageInfoV11 extends MessageInfo {
	public static final String ERR_14005 = "ERR_14005";
	public static final String ERR_11003 = "ERR_11003";
	public static final String ERR_11004 = "ERR_11004";
	public static final String ERR_11005 = "ERR_11005";
	public static final String ERR_11002 = "ERR_11002";
	public static final String REQ_OK = "REQ_OK";
	public static final String ERR_11001 = "ERR_11001";
	public static final String EXP_INVALID_AUTHCODE = "EXP_INVALID_AUTHCODE";
	public static final String EXP_OK = "EXP_OK";
	public static final String IMP_OK = "IMP_OK";
	public static final String ERR_12001 = "ERR_12001";
	public static final String ERR_12003 = "ERR_12003";
	public static final String ERR_12004 = "ERR_12004";
}
