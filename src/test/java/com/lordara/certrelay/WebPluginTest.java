/*
 * Checks the relay's certificate-moving pages for versions v10, v11 and v12: each test starts a
 * RelayServer on a free port, exports a certificate, imports it back under the same code, and then
 * stops the server in finally. Parameters wrapped by plugin() are answered, while the same
 * parameters posted as plain form fields get an empty answer.
 */
package com.lordara.certrelay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.util.Base64;

import org.junit.Test;

/** The Web plug-in pages: parameters only inside INIpluginData (Base64 of a URL-encoded query). */
public class WebPluginTest {
	/**
	 * Pairs up params as name=value&, URL-encoding only the values; an odd last name is dropped.
	 * For example ("Size","8") gives "Size=8&", which is then Base64-encoded into the one
	 * INIpluginData field.
	 */
	static String[] plugin(String... params) throws Exception {
		StringBuilder query = new StringBuilder();
		for (int i = 0; i + 1 < params.length; i += 2) {
			query.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8")).append('&');
		}
		return new String[] {"INIpluginData", Base64.getEncoder().encodeToString(query.toString().getBytes("UTF-8"))};
	}

	@Test
	public void v12Page() throws Exception {
		RelayServer relay = new RelayServer(RelayServer.freePort(), "v12");
		try {
			String page = "/GetCertificateWebV12.jsp";
			String cert = RelayServer.pfx("personalA.p12");
			String answer = relay.post(page, plugin("Action", "EXPORT", "EncCert", cert, "Size", "8"));
			// With Size 8 the export answer must be EXP_OK followed by exactly eight digits.
			assertTrue(answer, answer.matches("EXP_OK \\d{8}"));
			// substring(7) skips the seven characters of "EXP_OK " to leave the authorization
			// number.
			assertEquals("IMP_OK " + cert, relay.post(page, plugin("Action", "IMPORT", "AuthNum", answer.substring(7))));
			assertEquals("", relay.post(page, "Action", "EXPORT", "EncCert", cert, "Size", "8"));
		} finally {
			relay.stop();
		}
	}

	@Test
	public void v11Page() throws Exception {
		RelayServer relay = new RelayServer(RelayServer.freePort(), "v11");
		try {
			String page = "/GetCertificateWebV11.jsp";
			String cert = RelayServer.pfx("personalA.p12");
			// v11 gets its code from REQUEST before the export, and the prefix is skipped the same
			// way.
			String code = relay.post(page, plugin("Action", "REQUEST", "Size", "8")).substring(7);
			assertTrue(relay.post(page, plugin("Action", "EXPORT", "AuthNum", code, "EncCert", cert)).startsWith("EXP_OK"));
			assertEquals("IMP_OK " + cert, relay.post(page, plugin("Action", "IMPORT", "AuthNum", code)));
			assertEquals("", relay.post(page, "Action", "REQUEST", "Size", "8"));
		} finally {
			relay.stop();
		}
	}

	@Test
	public void v10Page() throws Exception {
		RelayServer relay = new RelayServer(RelayServer.freePort(), "v10");
		try {
			String page = "/GetCertificateWebV10.jsp";
			String cert = RelayServer.pfx("personalA.p12");
			// v10 takes no Action and uses a number the caller picks.
			assertTrue(relay.post(page, plugin("AuthNum", "5555", "EncCert", cert)).startsWith("EXP_OK"));
			// The v10 import answer is the bare certificate, without IMP_OK.
			assertEquals(cert, relay.post(page, plugin("AuthNum", "5555")));
			assertEquals("", relay.post(page, "AuthNum", "5555"));
		} finally {
			relay.stop();
		}
	}
}
