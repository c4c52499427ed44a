/*
 * Runs two v12 relay servers that decrypt every parameter with a key read from a temporary key
 * file. The tests check that AES-encrypted requests are answered and that one encrypted with
 * another key fails with HTTP 500. They also check that encrypted requests may leave out unused
 * parameters, and that an encrypted request for the other server's code is forwarded and answered.
 */
package com.lordara.certrelay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Parameters encrypted with the Net library's key (use_encrypt), on two servers sharing it. */
public class EncryptTest {
	private static final String URL = "/GetCertificateV12";
	private static final String KEY = "00112233445566778899aabbccddeeff";
	private static RelayServer[] servers;
	private static String cert;

	@BeforeClass
	public static void start() throws Exception {
		// The hex key text is written to a temporary file, and that file's path is handed to both
		// servers through a setting line.
		Path key = Files.write(Files.createTempFile("net", ".key"), KEY.getBytes());
		servers = TwoServersTest.start("v12", "use_encrypt=true", "inisafe_net_path=" + key);
		cert = RelayServer.pfx("personalA.p12");
	}

	@AfterClass
	public static void stop() throws Exception {
		servers[0].stop();
		servers[1].stop();
	}

	/** Every parameter of GetCertificateV12, the given ones encrypted with key, the others as "" encrypted. */
	static String[] encrypted(String key, String... params) throws Exception {
		// The output is name, value pairs in this order, so indexes 0-1 are Action, 2-3 AuthNum,
		// 4-5 EncCert, 6-7 Pwd, 8-9 Status, 10-11 Size, 12-13 OpenStorage, and the last two hold
		// the plain use_encrypt=true flag.
		String[] names = {"Action", "AuthNum", "EncCert", "Pwd", "Status", "Size", "OpenStorage"};
		String[] out = new String[names.length * 2 + 2];
		byte[] raw = new byte[16];
		// Turns the 32 hex characters into 16 raw bytes, two characters per byte, giving a 128-bit
		// AES key.
		for (int i = 0; i < 16; i++) raw[i] = (byte)Integer.parseInt(key.substring(2 * i, 2 * i + 2), 16);
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(raw, "AES"));
		for (int i = 0; i < names.length; i++) {
			String value = "";
			// params is name, value pairs; a name given twice takes its last value, and an absent
			// name encrypts the empty string.
			for (int j = 0; j < params.length; j += 2) if (params[j].equals(names[i])) value = params[j + 1];
			out[2 * i] = names[i];
			out[2 * i + 1] = Base64.getEncoder().encodeToString(cipher.doFinal(value.getBytes("UTF-8")));
		}
		out[out.length - 2] = "use_encrypt";
		out[out.length - 1] = "true";
		return out;
	}

	@Test
	public void encryptedExportAndImport() throws Exception {
		String answer = servers[0].post(URL, encrypted(KEY, "Action", "EXPORT", "EncCert", cert, "Size", "8"));
		assertTrue(answer, answer.matches("EXP_OK \\d{8}"));
		// substring(7) drops the seven characters of the EXP_OK prefix and its space, leaving the
		// 8-digit code.
		String code = answer.substring(7);
		try {
			servers[0].post(URL, encrypted("ffeeddccbbaa99887766554433221100", "Action", "IMPORT", "AuthNum", code));
			fail("a parameter encrypted with another key is answered");
		} catch (IOException e) {
			// The server answers an undecryptable parameter with status 500, which
			// HttpURLConnection reports as an IOException whose message holds the status code.
			assertTrue(e.getMessage(), e.getMessage().contains(" 500 "));
		}
		assertEquals("IMP_OK " + cert, servers[0].post(URL, encrypted(KEY, "Action", "IMPORT", "AuthNum", code)));
	}

	@Test
	public void encryptedRequestMayLeaveOutUnusedParameters() throws Exception {
		String[] all = encrypted(KEY, "Action", "EXPORT", "EncCert", cert, "Size", "8");
		// Keeps Action, EncCert, Size and the use_encrypt flag (indexes 0-1, 4-5, 10-11, 14-15)
		// and drops AuthNum, Pwd, Status and OpenStorage.
		String[] used = {all[0], all[1], all[4], all[5], all[10], all[11], all[14], all[15]};
		String answer = servers[0].post(URL, used);
		assertTrue(answer, answer.matches("EXP_OK \\d{8}"));
	}

	@Test
	public void encryptedRequestIsPassedOnEncrypted() throws Exception {
		// The code is made on server 1 and imported through server 0, so the import must travel
		// encrypted to server 1.
		String code = servers[1].post(URL, encrypted(KEY, "Action", "EXPORT", "EncCert", cert, "Size", "8")).substring(7);
		assertTrue(code, TwoServersTest.namesServer(code, 1));
		assertEquals("IMP_OK " + cert, servers[0].post(URL, encrypted(KEY, "Action", "IMPORT", "AuthNum", code)));
	}
}
