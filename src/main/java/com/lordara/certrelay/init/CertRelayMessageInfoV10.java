/*
 * Key names for V10 message texts; each is passed to the inherited getMessage to read its text.
 */
package com.lordara.certrelay.init;

public class CertRelayMessageInfoV10 extends MessageInfo {
	public static final String ERR_14005 = "ERR_14005";
	public static final String EXP_OK = "EXP_OK";
	public static final String EXP_ERR001 = "EXP_ERR001";
	public static final String IMP_PKCS12ERROR = "IMP_PKCS12ERROR";
	public static final String IMP_PKCS12ERROR_2 = "IMP_PKCS12ERROR";
}
