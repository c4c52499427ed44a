package com.lordara.iniplugin;

import java.net.URLDecoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for the maker's browser plug-in server library (not served by any registry), with no
 * encryption: INIpluginData is Base64 of a URL-encoded query string such as
 * "Action=EXPORT&amp;EncCert=...&amp;Size=8", and isprint gives the text back as the page shows it.
 */
public class IniPlugin {
	private final HttpServletRequest request;
	private final Map params = new HashMap();

	public IniPlugin(HttpServletRequest request, HttpServletResponse response, String path) {
		this.request = request;
	}

	public void init() throws Exception {
		String data = new String(Base64.getMimeDecoder().decode(request.getParameter("INIpluginData")), "UTF-8");
		String[] pairs = data.split("&");
		for (int i = 0; i < pairs.length; i++) {
			int eq = pairs[i].indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pairs[i].substring(0, eq), "UTF-8"),
						URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
			}
		}
	}

	public String getParameter(String name) {
		return (String)params.get(name);
	}

	public String isprint(String text, boolean encrypt) {
		return text;
	}
}
