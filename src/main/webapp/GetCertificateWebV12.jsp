<%@ page contentType="text/html;charset=UTF-8" trimDirectiveWhitespaces="true"
	import="com.lordara.certrelay.transfer.CertificateRelayWebV12, com.lordara.inibase.logger.Logger" %><%
try {
	new CertificateRelayWebV12(application, request, response).writeResponse(response.getWriter());
} catch (Exception e) {
	response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	e.printStackTrace();
	Logger.getLogger(CertificateRelayWebV12.class).error(e);
}
%>
