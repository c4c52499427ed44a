<%@ page contentType="text/html;charset=UTF-8" trimDirectiveWhitespaces="true"
	import="com.lordara.certrelay.transfer.CertificateRelayWebV11, com.lordara.inibase.logger.Logger" %><%
try {
	new CertificateRelayWebV11(application, request, response).writeResponse(response.getWriter());
} catch (Exception e) {
	response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	e.printStackTrace();
	Logger.getLogger(CertificateRelayWebV11.class).error(e);
}
%>
