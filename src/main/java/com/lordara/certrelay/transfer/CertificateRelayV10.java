/*
 * Relays certificates between clients for protocol v10: a request with AuthNum and EncCert stores
 * the certificate with a timestamp, and a later request with only AuthNum returns it once and
 * deletes it. With only Pwd, a matching password lists the stored entries in short form. In agent
 * mode, writeResponse skips all of this and forwards the raw request to the first configured
 * server, echoing that server's reply. Entries go into the shared certTable, whose expiry the base
 * constructor enforces.
 */
package com.lordara.certrelay.transfer;

import com.lordara.certrelay.exception.CertRelayException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * v10 인증서 중계 Class
 */
public class CertificateRelayV10 extends CertificateRelay{
	/**
	 * Request parameter names; getResponse picks its branch from which of them are non-null.
	 */
	public static final String AUTH_NUM = "AuthNum";
	public static final String ENC_CERT = "EncCert";
	public static final String PWD = "Pwd";
	
	/**
	 * ResponseHeader 처리
	 */
	private boolean checkHeader;

	/**
	 * The casts assume an HTTP servlet request and response; the fixed "v10" selects the v10
	 * settings and messages.
	 */
	public CertificateRelayV10(ServletContext application, ServletRequest req, ServletResponse res) throws CertRelayException{
		super(application, "v10", (HttpServletRequest)req, (HttpServletResponse)res);

	}
	
	protected void initialize(){
		//do nothing
	}
	
	/**
	 * 요청을 설정된 서버로 그대로 전달하는 Agent기능 사용 유무를 Return
	 */
	public boolean checkAgent(){
		// When is_agent is set, writeResponse forwards instead of handling the request locally.
		return svrInfo.getBoolean("is_agent"); 
	}
	
	/**
	 * Client의 요청을 설정된 서버로 전달하고 그 응답을 그대로 넘겨준다.
	 * 
	 * @param out 
	 * @throws CertRelayException
	 */
	public void agentAction(PrintWriter out) throws CertRelayException{
		
		OutputStream outStream = null;
		InputStream inStream = null;
		
		try {
			// The query string is appended unchanged to server URL 0; with no query string the
			// bare URL is used.
			String query = request.getQueryString();
			String connUrlStr = null;
			if(query != null && !query.equals("")){
				connUrlStr = svrInfo.getAccessServerUrl(0)+"?"+ query;
			}else{
				connUrlStr = svrInfo.getAccessServerUrl(0);
			}
			logger.debug("["+remoteAddress+"]"+connUrlStr);
	        
			URL url = new URL(connUrlStr);
	        URLConnection urlConn = url.openConnection();
	        // Copies the client's Content-Type so the target server parses the body the same way.
	        urlConn.setRequestProperty("Content-Type", request.getContentType());
	        urlConn.setDoOutput(true);
	        
	        outStream = urlConn.getOutputStream();
	        // a form body has already been read into the parameters by the servlet: send those on
	        byte[] body = toByteArray(request.getInputStream());
	        // When the body is empty, the rebuilt query string is sent instead, with its trailing
	        // '&'.
	        outStream.write(body.length > 0 ? body : getQueryString().getBytes());
	        outStream.flush();
	        
			inStream = urlConn.getInputStream();
	        byte[] readData = toByteArray(inStream);
	        // The reply bytes are decoded with the platform default charset and written as they
	        // are; any failure is reported with code 28.
	        out.print(new String(readData));
		}catch(Exception e) {
			throw new CertRelayException(e, 28, "["+remoteAddress+"]agentAction \ucc98\ub9ac \uc911 \uc624\ub958");
		}finally {
			if(inStream != null) try{inStream.close();}catch(IOException e){}
			if(outStream != null) try{outStream.close();}catch(IOException e){}
		}
	}
	
	public boolean checkAddHeader(){
		return checkHeader;
	}
	
	public String getResponse(){
		// Reset on each call; it becomes true only when this call returns a stored certificate, so
		// checkAddHeader reflects the most recent call.
		checkHeader = false;
		/** 응답패킷에 No-Cache chunked 응답전문용 Header 추가 **/
		if ( checkAddHeader() ) {
			response.setHeader("IsCertRoamingResponse", "YES");
		}
		
		// 등록요청
		if((param.getString(AUTH_NUM) != null) && 
			(param.getString(ENC_CERT) != null)) {
			
			if((param.getString(AUTH_NUM) != null) &&
				(param.getString(ENC_CERT) != null)) {
				// Stores a two-element entry, time at IDX_TIME and certificate at IDX_CERT, which
				// is the layout removeCertTable reads. A repeated AuthNum overwrites the earlier
				// entry.
				Object[] storeObject = {
					new Long(System.currentTimeMillis()),
					param.getString(ENC_CERT)};
				certTable.put(param.getString(AUTH_NUM), 
						storeObject);
				logger.info("["+remoteAddress+"]reqeut action : " + certMsg.getMessage("EXP_OK"));
				
				return certMsg.getMessage("EXP_OK");
			}
			logger.warn("["+remoteAddress+"]reqeut action : " + certMsg.getMessage("EXP_ERR001"));
			
			return certMsg.getMessage("EXP_ERR001");
			
		}else
		// 요청하기
		if((param.getString(AUTH_NUM) != null) &&
			(param.getString(ENC_CERT) == null)) {
			
			if(param.getString(AUTH_NUM) != null) {
				// A retrieval works only once, because the entry is removed as soon as it is
				// found; a second request with the same AuthNum gets IMP_PKCS12ERROR.
				Object[] target = (Object[])certTable.get(param.getString(AUTH_NUM));
				if(target != null) {
					checkHeader = true;
					certTable.remove(param.getString(AUTH_NUM));
					
					logger.info("["+remoteAddress+"]reqeut action : certificate returned");
					return (String)target[IDX_CERT];
				}
				logger.warn("["+remoteAddress+"]reqeut action : " + certMsg.getMessage("IMP_PKCS12ERROR"));
			
				return certMsg.getMessage("IMP_PKCS12ERROR");
			}
			logger.warn("["+remoteAddress+"]reqeut action : " + certMsg.getMessage("IMP_PKCS12ERROR"));
			
			return certMsg.getMessage("IMP_PKCS12ERROR");
			
		}else
		// 보기
		if((param.getString(AUTH_NUM) == null) && 
			(param.getString(ENC_CERT) == null) &&
			(param.getString(PWD) != null)){
			
			StringBuffer buf = new StringBuffer();

			// On a match, each entry becomes "(n)[yyyy.MM.dd HH:mm:ss][key][first 30 chars of
			// cert]<br>". A wrong password returns null, which PrintWriter.print writes as "null".
			if(this.certViewPwd.equals(param.getString(PWD))) {
				Enumeration keys = certTable.keys();

				int count = 0;
				while(keys.hasMoreElements()) {
					String key = (String)keys.nextElement();
					Object[] target = (Object[])certTable.get(key);
					if(target == null) continue;
					Long storedTime = (Long)target[IDX_TIME];
					String encCert = (String)target[IDX_CERT];
					
					if(encCert.length() > 30) {
						encCert = encCert.substring(0, 30);
					}

					SimpleDateFormat sdf = new SimpleDateFormat ("yyyy.MM.dd HH:mm:ss");
					
					buf.append("("+(++count)+")")
						.append("[").append(sdf.format(new Date(storedTime.longValue()))).append("]")
						.append("[").append(key).append("]")
						.append("[").append(encCert).append("]")
						.append("<br>");
				}
				
				logger.debug("["+remoteAddress+"]reqeut action : " + buf.toString());
				
				return buf.toString();
			} else {
				return null;
			}
		}else
		// 알수 없음
		{
			logger.warn("["+remoteAddress+"]reqeut action : \uc54c\uc218 \uc5c6\uc74c(Unknow)");
			// Reached for any other mix of parameters, for example EncCert without AuthNum.
			return certMsg.getMessage("ERR_14005", "");
		}
	}
	
	public void writeResponse(PrintWriter out){
		try {
			logger.debug("IP["+remoteAddress+"] Certificate Relay Start");
			if(checkAgent() == true) {
				agentAction(out);
			} else {
				out.print(getResponse());
			}
		} catch (Exception e) {
			// Any failure sets status 500 and logs the stored parameters; nothing further is
			// written to out.
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			try{
				e.printStackTrace();
				logger.error("["+remoteAddress+"]"+this.param.toString()+"]");
			}catch(Exception ex){
				e.printStackTrace();
			}
		}
		logger.debug("IP["+remoteAddress+"] Certificate Relay End");
	}
	
}
