/*
 * Checks the v12 relay, where EXPORT makes the code itself from Size and stores the certificate in
 * one call. The tests cover the status flow after IMPORT, cancelling, the password-guarded list,
 * and refused actions and inputs. They also cover certificates that need OpenStorage, codes that
 * name server 2 of three, and expiry after cache_remove_time.
 */
package com.lordara.certrelay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RelayV12Test {
	private static final String URL = "/GetCertificateV12";
	private static final String VIEW_PWD = "CHANGE_ME_VIEW_PASSWORD";
	private static RelayServer relay;
	private static String cert;

	@BeforeClass
	public static void start() throws Exception {
		relay = new RelayServer(RelayServer.freePort(), "v12");
		cert = RelayServer.pfx("personalA.p12");
	}

	@AfterClass
	public static void stop() throws Exception {
		relay.stop();
	}

	static String export(RelayServer server, String pfx) throws Exception {
		// Size 8 gives an 8-digit code after the EXP_OK prefix and its space.
		String answer = server.post(URL, "Action", "EXPORT", "EncCert", pfx, "Size", "8");
		assertTrue(answer, answer.matches("EXP_OK \\d{8}"));
		return answer.substring(7);
	}

	@Test
	public void exportImportAndComplete() throws Exception {
		String code = export(relay, cert);
		assertEquals("IMP_OK " + cert, relay.post(URL, "Action", "IMPORT", "AuthNum", code));
		// After IMPORT the status is SEND; setting COMPLETE blocks further IMPORTs, and the
		// COMPLETE status can be read once before the code is gone with ERR_13002.
		assertEquals("GET_OK SEND", relay.post(URL, "Action", "GET_STATUS", "AuthNum", code));
		assertTrue(relay.post(URL, "Action", "SET_STATUS", "AuthNum", code, "Status", "COMPLETE").startsWith("SET_OK "));
		assertTrue(relay.post(URL, "Action", "IMPORT", "AuthNum", code).startsWith("ERR_12001"));
		assertEquals("GET_OK COMPLETE", relay.post(URL, "Action", "GET_STATUS", "AuthNum", code));
		assertTrue(relay.post(URL, "Action", "GET_STATUS", "AuthNum", code).startsWith("ERR_13002"));
	}

	@Test
	public void cancelEndsTheEntry() throws Exception {
		String code = export(relay, cert);
		// CANCEL answers SET_OK_2; the next GET_STATUS reports ERR_14006 and ends the entry, so
		// the one after that gets ERR_13002.
		assertTrue(relay.post(URL, "Action", "SET_STATUS", "AuthNum", code, "Status", "CANCEL").startsWith("SET_OK_2 "));
		assertTrue(relay.post(URL, "Action", "GET_STATUS", "AuthNum", code).startsWith("ERR_14006"));
		assertTrue(relay.post(URL, "Action", "GET_STATUS", "AuthNum", code).startsWith("ERR_13002"));
	}

	@Test
	public void listViewNeedsThePassword() throws Exception {
		String code = export(relay, cert);
		assertTrue(relay.post(URL, "Action", "LISTVIEW", "Pwd", VIEW_PWD).contains("[" + code + "][" + cert.substring(0, 30)));
		// A wrong password yields an empty body rather than an error code.
		assertEquals("", relay.post(URL, "Action", "LISTVIEW", "Pwd", "wrong"));
	}

	@Test
	public void unknownActionIsRefused() throws Exception {
		assertTrue(relay.post(URL, "Action", "DELETE").startsWith("ERR_14005 "));
		// A request with no Action names the action as null in the refusal.
		assertTrue(relay.post(URL).endsWith(": null"));
	}

	@Test
	public void exportChecksCertificateAndSize() throws Exception {
		// The certificate is checked before Size, and a missing Size fails parsing just as a
		// non-numeric one does; 10 fails the block-multiple check, 4 and 36 fall outside 8..32,
		// and 32 is the largest length accepted.
		assertTrue(relay.post(URL, "Action", "EXPORT", "Size", "8").startsWith("ERR_11001"));
		assertTrue(relay.post(URL, "Action", "EXPORT", "EncCert", cert, "Size", "abc").startsWith("ERR_11003"));
		assertTrue(relay.post(URL, "Action", "EXPORT", "EncCert", cert).startsWith("ERR_11003"));
		assertTrue(relay.post(URL, "Action", "EXPORT", "EncCert", cert, "Size", "10").startsWith("ERR_11004"));
		assertTrue(relay.post(URL, "Action", "EXPORT", "EncCert", cert, "Size", "4").startsWith("ERR_11005"));
		assertTrue(relay.post(URL, "Action", "EXPORT", "EncCert", cert, "Size", "36").startsWith("ERR_11005"));
		assertTrue(relay.post(URL, "Action", "EXPORT", "EncCert", cert, "Size", "32").matches("EXP_OK \\d{32}"));
	}

	@Test
	public void importAndStatusNeedAKnownCode() throws Exception {
		assertTrue(relay.post(URL, "Action", "IMPORT", "AuthNum", "").startsWith("ERR_12004"));
		assertTrue(relay.post(URL, "Action", "IMPORT", "AuthNum", "00000000").startsWith("ERR_12003"));
		// Each missing or unknown input has its own code: GET_STATUS without AuthNum gives
		// ERR_13003, SET_STATUS without it ERR_14004, an unknown code ERR_14002, a missing Status
		// ERR_14003, and an unknown Status is echoed at the end.
		assertTrue(relay.post(URL, "Action", "GET_STATUS").startsWith("ERR_13003"));
		assertTrue(relay.post(URL, "Action", "SET_STATUS", "Status", "COMPLETE").startsWith("ERR_14004"));
		assertTrue(relay.post(URL, "Action", "SET_STATUS", "AuthNum", "00000000", "Status", "COMPLETE").startsWith("ERR_14002"));
		String code = export(relay, cert);
		assertTrue(relay.post(URL, "Action", "SET_STATUS", "AuthNum", code).startsWith("ERR_14003"));
		assertTrue(relay.post(URL, "Action", "SET_STATUS", "AuthNum", code, "Status", "DONE").endsWith(": DONE"));
	}

	@Test
	public void browserCertificateNeedsOpenStorage() throws Exception {
		String browserCert = RelayServer.pfx("personalB.p12");
		String code = export(relay, browserCert);
		// personalB.p12 is refused unless OpenStorage is exactly TRUE; lower-case true is refused
		// as well, so the comparison is case-sensitive.
		assertTrue(relay.post(URL, "Action", "IMPORT", "AuthNum", code).startsWith("ERR_12005"));
		assertTrue(relay.post(URL, "Action", "IMPORT", "AuthNum", code, "OpenStorage", "true").startsWith("ERR_12005"));
		assertEquals("IMP_OK " + browserCert, relay.post(URL, "Action", "IMPORT", "AuthNum", code, "OpenStorage", "TRUE"));
	}

	@Test
	public void codesNameThisServerAmongThree() throws Exception {
		// Same routing rule as in the v11 test, but the codes come from EXPORT: the first digit
		// modulo 3 must be 2.
		RelayServer third = new RelayServer(RelayServer.freePort(), "v12", "auth_block_size=1", "server_index=2",
				RelayServer.relayUrl(1, 1, "V12"), RelayServer.relayUrl(2, 2, "V12"));
		try {
			for (int i = 0; i < 100; i++) {
				assertEquals(2, (export(third, cert).charAt(0) - '0') % 3);
			}
		} finally {
			third.stop();
		}
	}

	@Test
	public void entryOlderThanRemoveTimeIsGone() throws Exception {
		// With a 1000 ms remove time, 1500 ms of waiting leaves the entry gone, so IMPORT reports
		// an unknown code.
		RelayServer shortLived = new RelayServer(RelayServer.freePort(), "v12", "cache_remove_time=1000");
		try {
			String code = export(shortLived, cert);
			Thread.sleep(1500);
			assertTrue(shortLived.post(URL, "Action", "IMPORT", "AuthNum", code).startsWith("ERR_12003"));
		} finally {
			shortLived.stop();
		}
	}
}
