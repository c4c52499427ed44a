/*
 * Checks the v10 relay, which takes no Action parameter. AuthNum with EncCert stores a
 * certificate, AuthNum alone returns it once and then IMP_PKCS12ERROR, and Pwd alone lists the
 * entries still held. A second test runs one server as an agent that forwards to another and
 * checks that the entry lives on the target server.
 */
package com.lordara.certrelay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RelayV10Test {
	private static final String URL = "/GetCertificateV10";

	@Test
	public void registerFetchOnceAndView() throws Exception {
		RelayServer relay = new RelayServer(RelayServer.freePort(), "v10");
		try {
			String certA = RelayServer.pfx("personalA.p12");
			String certB = RelayServer.pfx("personalB.p12");
			assertTrue(relay.post(URL, "AuthNum", "1111", "EncCert", certA).startsWith("EXP_OK"));
			assertTrue(relay.post(URL, "AuthNum", "2222", "EncCert", certB).startsWith("EXP_OK"));
			assertEquals(certA, relay.post(URL, "AuthNum", "1111"));
			assertTrue(relay.post(URL, "AuthNum", "1111").startsWith("IMP_PKCS12ERROR"));
			String view = relay.post(URL, "Pwd", "CHANGE_ME_VIEW_PASSWORD");
			// Only the code not yet fetched remains in the list.
			assertTrue(view, view.contains("[2222]") && !view.contains("[1111]"));
			assertEquals(certB, relay.post(URL, "AuthNum", "2222"));
			assertTrue(relay.post(URL, "AuthNum", "2222").startsWith("IMP_PKCS12ERROR"));
			assertTrue(relay.post(URL).startsWith("ERR_14005"));
		} finally {
			relay.stop();
		}
	}

	@Test
	public void agentSendsRequestsOnToTheServer() throws Exception {
		RelayServer server = new RelayServer(RelayServer.freePort(), "v10");
		// is_agent with cert_relay_url.0 pointing at the first server sends the agent's calls on
		// to that server, so the entry shows in both lists and is gone from the server once the
		// agent has fetched it.
		RelayServer agent = new RelayServer(RelayServer.freePort(), "v10", "is_agent=true",
				"cert_relay_url.0=http://localhost:" + server.port + URL + "|");
		try {
			String cert = RelayServer.pfx("personalA.p12");
			assertTrue(agent.post(URL, "AuthNum", "3333", "EncCert", cert).startsWith("EXP_OK"));
			assertTrue(server.post(URL, "Pwd", "CHANGE_ME_VIEW_PASSWORD").contains("[3333]"));
			assertTrue(agent.post(URL, "Pwd", "CHANGE_ME_VIEW_PASSWORD").contains("[3333]"));
			assertEquals(cert, agent.post(URL, "AuthNum", "3333"));
			assertTrue(server.post(URL, "AuthNum", "3333").startsWith("IMP_PKCS12ERROR"));
		} finally {
			agent.stop();
			server.stop();
		}
	}
}
