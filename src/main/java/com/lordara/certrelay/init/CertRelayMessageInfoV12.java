/*
 * Message key names for the V12 path, covering the request, export, import, get and set outcomes.
 * Each constant holds its own name as its value and works only as a lookup key into the "message"
 * list. Texts are read with the inherited getMessage overloads, which can also fill placeholders.
 */
package com.lordara.certrelay.init;

public class CertRelayMessageInfoV12 extends MessageInfo {
	public static final String ERR_14005 = "ERR_14005";
	public static final String ERR_11001 = "ERR_11001";
	public static final String ERR_11003 = "ERR_11003";
	public static final String ERR_11004 = "ERR_11004";
	public static final String ERR_11005 = "ERR_11005";
	public static final String EXP_OK = "EXP_OK";
	public static final String ERR_11002 = "ERR_11002";
	public static final String ERR_12001 = "ERR_12001";
	public static final String IMP_OK = "IMP_OK";
	public static final String ERR_12002 = "ERR_12002";
	public static final String ERR_12003 = "ERR_12003";
	public static final String ERR_12004 = "ERR_12004";
	public static final String ERR_12005 = "ERR_12005";
	public static final String GET_OK = "GET_OK";
	public static final String ERR_13001 = "ERR_13001";
	public static final String ERR_13002 = "ERR_13002";
	public static final String ERR_13003 = "ERR_13003";
	/**
	 * SET_OK and SET_OK_2 are separate keys, so each can carry its own text in the message list.
	 */
	public static final String SET_OK = "SET_OK";
	public static final String SET_OK_2 = "SET_OK_2";
	public static final String ERR_14001 = "ERR_14001";
	public static final String ERR_14002 = "ERR_14002";
	public static final String ERR_14003 = "ERR_14003";
	public static final String ERR_14004 = "ERR_14004";
	public static final String ERR_14006 = "ERR_14006";
}
