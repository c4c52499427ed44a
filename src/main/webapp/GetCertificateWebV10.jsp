<%@ page contentType="text/html;charset=UTF-8" trimDirectiveWhitespaces="true"
	import="com.lordara.certrelay.transfer.CertificateRelayWebV10, com.lordara.inibase.logger.Logger" %><%
try {
	new CertificateRelayWebV10(application, request, response).writeResponse(response.getWriter());
} catch (Exception e) {
	response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	e.printStackTrace();
	Logger.getLogger(CertificateRelayWebV10.class).error(e);
}
%>
