/*
 * Adds the is_agent property key to the shared ServerInfo keys.
 */
package com.lordara.certrelay.init;

public class CertRelayServerInfoV10 extends ServerInfo{
	public static final String IS_AGENT = "is_agent";
}
