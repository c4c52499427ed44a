/*
 * Adapts the V12 relay to web requests by copying seven values from iniPlugin into the parent's
 * parameters before the inherited writeResponse builds the reply, with Status added to the V11
 * set. A missing plugin is logged, but this method then writes nothing and sets no status.
 */
package com.lordara.certrelay.transfer;

import com.lordara.certrelay.exception.CertRelayException;

import java.io.PrintWriter;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public class CertificateRelayWebV12 extends CertificateRelayV12 {
	public CertificateRelayWebV12(ServletContext application, ServletRequest req, ServletResponse res) throws CertRelayException {
		super(application, req, res);
	}

	@Override
	public void writeResponse(PrintWriter out) {
		try {
			if(iniPlugin!=null) {
				super.setEncryptRequest(iniPlugin.getParameter("use_encrypt"));
				super.setParameter("Action", iniPlugin.getParameter("Action"));
				super.setEmptyToNullParameter("AuthNum", iniPlugin.getParameter("AuthNum"));
				super.setEmptyToNullParameter("EncCert", iniPlugin.getParameter("EncCert"));
				super.setParameter("Pwd", iniPlugin.getParameter("Pwd"));
				super.setParameter("Status", iniPlugin.getParameter("Status"));
				super.setParameter("Size", iniPlugin.getParameter("Size"));
				// This is called only after all seven setters, so the parent reads the copied
				// values. A failure inside it is also caught below and answered with status 500.
				super.writeResponse(out);
			}
			else {
				// This only logs. The method then returns normally with nothing written to out.
				logger.error("!!!!! IniPlugin is Null !!!!!");
			}
		} catch (Exception e) {
			// A non-String plugin value fails in getParameter and ends here. It is logged and answered
			// with status 500, not rethrown.
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			e.printStackTrace();
			logger.error("INIPlugin type error ", e);
		}
	}

}
