package com.lordara.certrelay.transfer;

import com.lordara.certrelay.exception.CertRelayException;

import java.io.PrintWriter;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public class CertificateRelayWebV10 extends CertificateRelayV10 {
	public CertificateRelayWebV10(ServletContext application, ServletRequest req, ServletResponse res) throws CertRelayException {
		super(application, req, res);
	}

	@Override
	public void writeResponse(PrintWriter out) {
		try {
			// With no plugin, nothing is written to out and nothing is logged.
			if(iniPlugin!=null) {
				super.setEmptyToNullParameter("AuthNum", iniPlugin.getParameter("AuthNum"));
				super.setEmptyToNullParameter("EncCert", iniPlugin.getParameter("EncCert"));
				super.setParameter("Pwd", iniPlugin.getParameter("Pwd"));
				super.writeResponse(out);
			}
		} catch (Exception e) {
			// A plugin value that is not a String fails in getParameter and lands here. The exception is
			// logged and answered with status 500, not rethrown.
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			e.printStackTrace();
			logger.error("INIPlugin type error ", e);
		}
	}

}
