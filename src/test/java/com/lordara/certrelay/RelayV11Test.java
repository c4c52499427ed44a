/*
 * Checks the v11 REQUEST, EXPORT and IMPORT cycle on one server and the error text for each
 * refused input. It also checks that with block size 1 and server index 2 among three listed
 * servers, each generated code's first digit is 2 modulo 3.
 */
package com.lordara.certrelay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RelayV11Test {
	private static final String URL = "/GetCertificateV11";
	private static RelayServer relay;
	private static String cert;

	@BeforeClass
	public static void start() throws Exception {
		relay = new RelayServer(RelayServer.freePort(), "v11");
		cert = RelayServer.pfx("personalA.p12");
	}

	@AfterClass
	public static void stop() throws Exception {
		relay.stop();
	}

	static String request(RelayServer server) throws Exception {
		// Asks for 8-digit codes; substring(7) strips the REQ_OK prefix and its space.
		String answer = server.post(URL, "Action", "REQUEST", "Size", "8");
		assertTrue(answer, answer.matches("REQ_OK \\d{8}"));
		return answer.substring(7);
	}

	@Test
	public void requestExportImport() throws Exception {
		String code = request(relay);
		// Before EXPORT the entry exists with no certificate, so IMPORT gives ERR_12001; after
		// IMPORT the entry is removed, so a second IMPORT gives ERR_12003.
		assertTrue(relay.post(URL, "Action", "IMPORT", "AuthNum", code).startsWith("ERR_12001"));
		assertTrue(relay.post(URL, "Action", "EXPORT", "AuthNum", code, "EncCert", cert).startsWith("EXP_OK"));
		assertTrue(relay.post(URL, "Action", "LISTVIEW", "Pwd", "CHANGE_ME_VIEW_PASSWORD").contains("[" + code + "][" + cert.substring(0, 30)));
		assertEquals("IMP_OK " + cert, relay.post(URL, "Action", "IMPORT", "AuthNum", code));
		assertTrue(relay.post(URL, "Action", "IMPORT", "AuthNum", code).startsWith("ERR_12003"));
	}

	@Test
	public void codesNameThisServerAmongThree() throws Exception {
		// The extra servers at ports 1 and 2 are never contacted, because REQUEST is always
		// answered locally.
		RelayServer third = new RelayServer(RelayServer.freePort(), "v11", "auth_block_size=1", "server_index=2",
				RelayServer.relayUrl(1, 1, "V11"), RelayServer.relayUrl(2, 2, "V11"));
		try {
			for (int i = 0; i < 100; i++) {
				// With one-digit blocks the first digit alone picks the server, so only 2, 5 and 8
				// may appear.
				assertEquals(2, (request(third).charAt(0) - '0') % 3);
			}
		} finally {
			third.stop();
		}
	}

	@Test
	public void errorsHaveTheirOwnMessages() throws Exception {
		assertTrue(relay.post(URL, "Action", "REQUEST", "Size", "x").startsWith("ERR_11003"));
		// 6 is not a multiple of the block size and 40 is above the 32-digit maximum, so each
		// fails a different check.
		assertTrue(relay.post(URL, "Action", "REQUEST", "Size", "6").startsWith("ERR_11004"));
		assertTrue(relay.post(URL, "Action", "REQUEST", "Size", "40").startsWith("ERR_11005"));
		// An EXPORT with a valid fresh code but no certificate is refused with ERR_11001 before
		// the code is looked up.
		assertTrue(relay.post(URL, "Action", "EXPORT", "AuthNum", request(relay)).startsWith("ERR_11001"));
		assertTrue(relay.post(URL, "Action", "EXPORT", "AuthNum", "12345678", "EncCert", cert).startsWith("EXP_INVALID_AUTHCODE"));
		assertTrue(relay.post(URL, "Action", "EXPORT", "EncCert", cert).startsWith("EXP_INVALID_AUTHCODE"));
		assertTrue(relay.post(URL, "Action", "IMPORT").startsWith("ERR_12004"));
		assertTrue(relay.post(URL, "Action", "STATUS").startsWith("ERR_14005"));
	}
}
