/*
 * Servlet that sends GET and POST alike through doByPass. doByPass builds a CertificateRelayV11
 * for the current request, copies the use_encrypt flag and five request parameters into it, and
 * lets it write the reply to the response writer. Any exception turns into status 500 plus a log
 * entry, with no body of its own.
 */
package com.lordara.certrelay.servlet;

import com.lordara.certrelay.init.InitializeServlet;
import com.lordara.certrelay.transfer.CertificateRelayV11;
import com.lordara.inibase.logger.Logger;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ByPassV11 extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(ByPassV11.class);
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doByPass(request, response);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doByPass(request, response);
	}

	private void doByPass(HttpServletRequest request, HttpServletResponse response) {
		try {
			// The encoding must be set before getWriter is called further down, or the writer will
			// not use it.
			if(InitializeServlet.responseCharSet != null) {
				response.setCharacterEncoding(InitializeServlet.responseCharSet);
			}
			
			CertificateRelayV11 certRelay = new CertificateRelayV11(getServletContext(), request, response);
			certRelay.setEncryptRequest(request.getParameter("use_encrypt"));
			certRelay.setParameter("Action", request.getParameter("Action"));
			// AuthNum and EncCert go through the relay's separate empty-to-null setter, unlike
			// Action, Pwd and Size.
			certRelay.setEmptyToNullParameter("AuthNum", request.getParameter("AuthNum"));
			certRelay.setEmptyToNullParameter("EncCert", request.getParameter("EncCert"));
			certRelay.setParameter("Pwd", request.getParameter("Pwd"));
			certRelay.setParameter("Size", request.getParameter("Size"));
			
			certRelay.writeResponse(response.getWriter());
		} catch (Exception e) {
			// If writeResponse already committed output, this status change has no effect.
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			e.printStackTrace();
			logger.error(e);	
		}
	}
}
