/*
 * Servlet that routes GET and POST to doService. doService fixes the response encoding, and for a
 * UTF-8 setting also the content type. It then builds a CertificateRelayV12, copies use_encrypt
 * and seven request parameters into it, and lets it write the reply through the response writer.
 * The inputs match those of ByPassV12, and any exception becomes status 500 plus a log entry.
 */
package com.lordara.certrelay.servlet;

import com.lordara.certrelay.init.InitializeServlet;
import com.lordara.certrelay.transfer.CertificateRelayV12;
import com.lordara.inibase.logger.Logger;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetCertificateV12 extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(GetCertificateV12.class);
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doService(request, response);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doService(request, response);
	}
	
	private void doService(HttpServletRequest request, HttpServletResponse response) {
		try {
			if(InitializeServlet.responseCharSet != null) {
				response.setCharacterEncoding(InitializeServlet.responseCharSet);
			}
			
			logger.debug("InitializeServlet.responseCharSet :" + InitializeServlet.responseCharSet);
			
			// The constant comes first, so a null charset simply fails the test; "UTF-8" or
			// "utf-8" match, while "utf8" does not and leaves the content type untouched.
			if("utf-8".equalsIgnoreCase(InitializeServlet.responseCharSet)) {
				// Like the encoding, this must be set before getWriter to affect the writer.
				response.setContentType("text/html;charset=UTF-8");
			}
			
			CertificateRelayV12 certRelay = new CertificateRelayV12(getServletContext(), request, response);
			certRelay.setEncryptRequest(request.getParameter("use_encrypt"));
			certRelay.setParameter("Action", request.getParameter("Action"));
			certRelay.setEmptyToNullParameter("AuthNum", request.getParameter("AuthNum"));
			certRelay.setEmptyToNullParameter("EncCert", request.getParameter("EncCert"));
			certRelay.setParameter("Pwd", request.getParameter("Pwd"));
			// Status and OpenStorage are the inputs beyond the V11 set.
			certRelay.setParameter("Status", request.getParameter("Status"));
			certRelay.setParameter("Size", request.getParameter("Size"));
			certRelay.setParameter("OpenStorage", request.getParameter("OpenStorage"));
			
			certRelay.writeResponse(response.getWriter());
		} catch (Exception e) {
			// Has no effect if writeResponse already committed output.
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			e.printStackTrace();
			logger.error(e);
		}
	}
}
