/*
 * With a file store path set, each entry is also written as a file named after its code. A new
 * server on the same port and settings must still answer IMPORT for an entry made before the
 * restart. Reading the COMPLETE status must remove the file, and an untouched entry's file must be
 * swept after the remove time.
 */
package com.lordara.certrelay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Entries kept as files (file_table_store_path): read back after a restart, and swept. */
public class FileCacheTest {
	private static final String URL = "/GetCertificateV12";
	private static final int REMOVE_TIME = 4000;

	@Test
	public void entriesLiveInFilesAcrossARestartUntilSwept() throws Exception {
		File store = Files.createTempDirectory("store").toFile();
		String[] settings = {"file_table_store_path=" + store, "cache_remove_time=" + REMOVE_TIME};
		String cert = RelayServer.pfx("personalA.p12");
		RelayServer relay = new RelayServer(RelayServer.freePort(), "v12", settings);
		String code = RelayV12Test.export(relay, cert);
		File file = new File(store, code + ".jcerObjs12");
		assertTrue(file.isFile());
		assertTrue(relay.post(URL, "Action", "LISTVIEW", "Pwd", "CHANGE_ME_VIEW_PASSWORD").contains("[" + code + "]"));
		relay.stop();

		relay = new RelayServer(relay.port, "v12", settings);
		try {
			assertEquals("IMP_OK " + cert, relay.post(URL, "Action", "IMPORT", "AuthNum", code));
			relay.post(URL, "Action", "SET_STATUS", "AuthNum", code, "Status", "COMPLETE");
			assertEquals("GET_OK COMPLETE", relay.post(URL, "Action", "GET_STATUS", "AuthNum", code));
			// The entry ends once its COMPLETE status has been read, and its file goes with it.
			assertFalse(file.exists());

			File swept = new File(store, RelayV12Test.export(relay, cert) + ".jcerObjs12");
			// The file is polled every 200 ms for up to 2 × 4000 + 1000 = 9000 ms before the test
			// fails.
			long deadline = System.currentTimeMillis() + 2 * REMOVE_TIME + 1000;
			while (swept.exists() && System.currentTimeMillis() < deadline) Thread.sleep(200);
			assertFalse(swept.exists());
		} finally {
			relay.stop();
		}
	}
}
