/*
 * Adds V11 property keys for server index and auth block size.
 */
package com.lordara.certrelay.init;

public class CertRelayServerInfoV11 extends ServerInfo {
	public static final String SERVER_INDEX = "server_index";
	public static final String AUTH_BLOCK_SIZE = "auth_block_size";
}
