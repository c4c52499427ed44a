package com.lordara.certrelay;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The webapp as web.xml joins it, on an embedded Jetty with its own class loader (so each server
 * keeps its own statics), reading the shipped settings of one version with the test's lines after
 * them.
 */
public class RelayServer {
	public final int port;
	public final Path dir;
	private final Server server;

	public RelayServer(int port, String version, String... settings) throws Exception {
		this.port = port;
		dir = Files.createTempDirectory("relay");
		StringBuilder props = new StringBuilder(new String(Files.readAllBytes(
				Paths.get("src/main/webapp/WEB-INF/cert_relay_" + version + ".properties")), StandardCharsets.UTF_8));
		for (String line : settings) props.append('\n').append(line);
		Path file = Files.write(dir.resolve("settings.properties"), props.toString().getBytes(StandardCharsets.UTF_8));
		Path override = Files.write(dir.resolve("override.xml"), ("<web-app><context-param><param-name>cert_relay_"
				+ version + "</param-name><param-value>" + file + "</param-value></context-param></web-app>").getBytes());
		server = new Server(port);
		Configuration.ClassList.setServerDefault(server).addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
				"org.eclipse.jetty.annotations.AnnotationConfiguration");
		WebAppContext context = new WebAppContext("src/main/webapp", "/");
		context.setOverrideDescriptor(override.toString());
		context.setExtraClasspath("target/classes");
		server.setHandler(context);
		server.start();
	}

	public static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** cert_relay_url.N naming a server on this machine. */
	public static String relayUrl(int index, int port, String version) {
		return "cert_relay_url." + index + "=http://localhost:" + port + "/GetCertificate" + version
				+ "|http://localhost:" + port + "/ByPass" + version;
	}

	public void stop() throws Exception {
		server.stop();
	}

	/** POSTs the form name1, value1, name2, value2... to path and gives the answer's text. */
	public String post(String path, String... params) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i + 1 < params.length; i += 2) {
			body.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8")).append('&');
		}
		HttpURLConnection conn = (HttpURLConnection)new URL("http://localhost:" + port + path).openConnection();
		conn.setDoOutput(true);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = conn.getInputStream()) {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			for (int n; (n = in.read(chunk)) > 0;) buf.write(chunk, 0, n);
			return buf.toString("UTF-8");
		}
	}

	/** Base64 of a PKCS#12 file among the test resources. */
	public static String pfx(String name) throws Exception {
		return Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get("src/test/resources", name)));
	}
}
