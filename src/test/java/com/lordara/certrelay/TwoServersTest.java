/*
 * Starts two relay servers of one version, each listing both as URL entries 0 and 1 and each with
 * its own server_index. For v11 and v12 it checks that a code made on server 1 can be used through
 * server 0, whose requests are forwarded to server 1 and answered there. Other tests reuse start
 * and namesServer.
 */
package com.lordara.certrelay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Two relay servers listing both; a code of server 1 sent to server 0 is passed on and answered. */
public class TwoServersTest {
	/**
	 * Both ports are chosen before either server starts, so each can list the other's URL; the
	 * version's leading v becomes V for the path suffix, e.g. v12 gives V12, and the caller's
	 * settings follow the three routing lines.
	 */
	static RelayServer[] start(String version, String... settings) throws Exception {
		int[] ports = {RelayServer.freePort(), RelayServer.freePort()};
		String suffix = "V" + version.substring(1);
		RelayServer[] servers = new RelayServer[2];
		for (int i = 0; i < 2; i++) {
			String[] lines = new String[settings.length + 3];
			lines[0] = "server_index=" + i;
			lines[1] = RelayServer.relayUrl(0, ports[0], suffix);
			lines[2] = RelayServer.relayUrl(1, ports[1], suffix);
			System.arraycopy(settings, 0, lines, 3, settings.length);
			servers[i] = new RelayServer(ports[i], version, lines);
		}
		return servers;
	}

	static boolean namesServer(String code, int index) {
		// Mirrors the relay's routing for two servers with 4-digit blocks: the first four digits
		// modulo 2 give the owner, e.g. 5679 gives 1.
		return Integer.parseInt(code.substring(0, 4)) % 2 == index;
	}

	@Test
	public void v12CodeOfTheOtherServerIsPassedOn() throws Exception {
		RelayServer[] servers = start("v12");
		try {
			String url = "/GetCertificateV12";
			String cert = RelayServer.pfx("personalB.p12");
			String code = RelayV12Test.export(servers[1], cert);
			assertTrue(code, namesServer(code, 1));
			assertTrue(servers[0].post(url, "Action", "IMPORT", "AuthNum", code).startsWith("ERR_12005"));
			assertEquals("IMP_OK " + cert, servers[0].post(url, "Action", "IMPORT", "AuthNum", code, "OpenStorage", "TRUE"));
			assertTrue(servers[0].post(url, "Action", "SET_STATUS", "AuthNum", code, "Status", "COMPLETE").startsWith("SET_OK "));
			// The entry stays on server 1, so server 0's own list does not contain the code.
			assertFalse(servers[0].post(url, "Action", "LISTVIEW", "Pwd", "CHANGE_ME_VIEW_PASSWORD").contains(code));
			assertEquals("GET_OK COMPLETE", servers[0].post(url, "Action", "GET_STATUS", "AuthNum", code));
			// Reading COMPLETE through server 0 ends the entry on server 1, which then reports
			// ERR_13002.
			assertTrue(servers[1].post(url, "Action", "GET_STATUS", "AuthNum", code).startsWith("ERR_13002"));
		} finally {
			servers[0].stop();
			servers[1].stop();
		}
	}

	@Test
	public void v11CodeOfTheOtherServerIsPassedOn() throws Exception {
		RelayServer[] servers = start("v11");
		try {
			String url = "/GetCertificateV11";
			String cert = RelayServer.pfx("personalA.p12");
			String code = RelayV11Test.request(servers[1]);
			assertTrue(code, namesServer(code, 1));
			assertTrue(servers[0].post(url, "Action", "EXPORT", "AuthNum", code, "EncCert", cert).startsWith("EXP_OK"));
			assertEquals("IMP_OK " + cert, servers[0].post(url, "Action", "IMPORT", "AuthNum", code));
			// The forwarded IMPORT removed the entry on server 1, so asking server 1 directly
			// finds no such code.
			assertTrue(servers[1].post(url, "Action", "IMPORT", "AuthNum", code).startsWith("ERR_12003"));
		} finally {
			servers[0].stop();
			servers[1].stop();
		}
	}
}
