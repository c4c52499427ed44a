/*
 * Relays a certificate between two clients under protocol version 1.2. One client exports an
 * encoded certificate and gets back a numeric auth code, and a second client imports the
 * certificate with that code. Status actions then track the transfer until it completes or is
 * cancelled. writeResponse is the entry point: when an AuthNum is present and its first block maps
 * to another server, the query is forwarded there; otherwise getResponse dispatches on the Action
 * parameter. Entries live in the inherited certTable, keyed by auth code, each an Object[] holding
 * store time, encoded certificate and status at IDX_TIME, IDX_CERT and IDX_STATE.
 */
package com.lordara.certrelay.transfer;

import com.lordara.asn1.BERDecoder;
import com.lordara.certrelay.exception.CertRelayException;
import com.lordara.certrelay.init.InitializeServlet;
import com.lordara.core.util.Base64Util;
import com.lordara.core.util.StringUtil;
import com.lordara.core.x509.X509CertImpl;
import com.lordara.pki.pkcs12.PFX;
import com.lordara.pki.pkcs12.SafeBag;
import com.lordara.pki.pkcs12.SafeContents;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CertificateRelayV12 extends CertificateRelay {

    public static final String ACTION = "Action";
    public static final String AUTH_NUM = "AuthNum";
    public static final String ENC_CERT = "EncCert";
    public static final String PWD = "Pwd";
    public static final String STATUS = "Status";
    public static final String AUTH_SIZE = "Size";
    public static final String OPEN_STORAGE = "OpenStorage";

    /**
     * Index of this server among svrSize servers; routing compares it with the remainder of an
     * auth code's first block.
     */
    private int thisSvrIndex;
    private int svrSize;
    private int authBlockSize;
    /**
     * Exclusive upper bound for one random block, 10 to the power authBlockSize, so a block fits
     * in authBlockSize digits; a block size of 4 gives 10000, so values run 0..9999.
     */
    private int authBlockRange;
    /**
     * Bounds, in digits, on the Size that getExportAction accepts for a new auth code.
     */
    private int MIN_AUTHCODE_SIZE = 8;
    private int MAX_AUTHCODE_SIZE = 32;

    /**
     * Shared by every instance, so all requests draw auth-code blocks from one generator.
     */
    private static final SecureRandom authCodeRandom = new SecureRandom();

    public static final String ACTION_EXPORT = "EXPORT";
    public static final String ACTION_IMPORT = "IMPORT";
    public static final String ACTION_LISTVIEW = "LISTVIEW";
    static final String ACTION_SET_STATUS = "SET_STATUS";
    static final String ACTION_GET_STATUS = "GET_STATUS";

    /**
     * Status values kept at IDX_STATE: export stores RECEIVE, import moves it to SEND, and the
     * set-status action writes COMPLETE or CANCEL.
     */
    private static final String STATUS_RECEIVE = "RECEIVE";
    private static final String STATUS_SEND = "SEND";
    private static final String STATUS_COMPLETE = "COMPLETE";
    private static final String STATUS_CANCEL = "CANCEL";

    public CertificateRelayV12(ServletContext application,
			       ServletRequest req,
			       ServletResponse res)
	throws CertRelayException {
	super(application, "v12", (HttpServletRequest)req, (HttpServletResponse)res);
    }

    /**
     * Fills the routing and block fields that generateAuthCode, getAuthCodeServerIndex and
     * checkCorrectServer read, so it must run before any of them.
     */
    protected void initialize() throws CertRelayException {
	this.thisSvrIndex = super.getThisServerIndex("server_index");
	this.svrSize = svrInfo.getServerSize();
	this.authBlockSize = svrInfo.getInteger("auth_block_size");
	this.authBlockRange = (int)Math.pow(10, authBlockSize);
    }

    /**
     * Returns true when this server should answer the request itself. A single server always does,
     * and so does EXPORT, since export mints a new code here. Otherwise the first block of AuthNum
     * picks the owning server. An unparsable code raises error 29 rather than returning false.
     */
    public boolean checkCorrectServer() throws CertRelayException {
	if (this.svrSize <= 1 || ACTION_EXPORT.equalsIgnoreCase(param.getString(ACTION))) {
	    return true;
	}

	int authCodeSvrIdx = getAuthCodeServerIndex();
	if (authCodeSvrIdx < 0) {
	    throw new CertRelayException(29, "지원 할 수 없는 인증 코드 입니다. " + authCodeSvrIdx);
	}
	logger.info("Request Server Index : " + authCodeSvrIdx
		    + " --> Target Server Index : " + this.thisSvrIndex);
	if (this.thisSvrIndex != authCodeSvrIdx) {
	    logger.info("#요청한 서버 Index는 현재 서버와 다릅니다. "
			+ "Request[" + authCodeSvrIdx + "], This[" + this.thisSvrIndex + "]");
	    return false;
	}
	return true;
    }

    /**
     * Forwards this request to the server that owns the auth code and writes that server's reply
     * to out. SVer and bypassCode are appended to the query, both encrypted when use_encrypt is
     * set. The target URL is the version-12 multi-version URL or the owning server's bypass URL.
     * Every non-blank incoming header is copied onto the connection, the query is sent as the
     * request body, and the full reply is read back. Any failure becomes error 10, and the
     * collected log text is written in the finally block either way.
     */
    public void byPassAction(PrintWriter out) throws CertRelayException, UnsupportedEncodingException {
	InputStream inStream = null;
	PrintWriter printWriter = null;
	StringBuffer logBuf = new StringBuffer();
	try {
	    String query; 
	    if(svrInfo.getBoolean("use_encrypt")) {
				query = super.getEncryptQueryString();
				query= query + "&SVer="+super.encrypt("1.2") + "&bypassCode=" + super.encrypt(BYPASS_CODE)
							+ "&" + "use_encrypt" + "=true";
		} else {
				query = super.getQueryString();
				query = query + "&SVer=1.2"
											+ "&bypassCode=" + BYPASS_CODE;
		}
	    
	    String connUrlStr = null;
	    if(svrInfo.getBoolean("use_multi_version")) {
	    	connUrlStr = svrInfo.getMultiByPassServerUrl(12);	
	    } else {
	    	connUrlStr = svrInfo.getByPassServerUrl(getAuthCodeServerIndex());	
	    }
	    
	    logBuf.append("\n");
	    logBuf.append("#By pass URL : " + connUrlStr).append("\n");
	    logBuf.append("#By pass Query : " + query).append("\n");
	    logBuf.append("#Content-Type : " + request.getContentType()).append("\n");

	    URL url = new URL(connUrlStr);
	    URLConnection urlConn = url.openConnection();
	    logBuf.append("\n#By pass Header : ").append("\n");
	    Enumeration enumer = request.getHeaderNames();
	    while(enumer.hasMoreElements()){
		String pName = (String) enumer.nextElement();
		String pValue = request.getHeader(pName);
		logBuf.append(" - Header : ").append(pName).append("=").append(pValue).append("\n");
		// Blank header values are logged but not copied onto the outgoing connection.
		if (pValue != null && pValue.trim().length() > 0) {
		    urlConn.setRequestProperty(pName, pValue);
		}
	    }
	    urlConn.setDoOutput(true);
	    urlConn.setDoInput(true);
	    printWriter = new PrintWriter(urlConn.getOutputStream());
	    printWriter.print(query);
	    printWriter.flush();
	    // Must follow the write and flush of the query, because opening the input stream completes
	    // the request and waits for the reply.
	    inStream = urlConn.getInputStream();
	    
	    String responseText=null;
	    // The reply bytes are decoded with the configured response charset when one is set, else
	    // with the platform default.
	    if (InitializeServlet.responseCharSet != null) {
		responseText = new String(toByteArray(inStream), InitializeServlet.responseCharSet);
	    } else {
		responseText = new String(toByteArray(inStream));
	    }

	    // When iniPlugin is present, the reply goes through its isprint before being written;
	    // otherwise it is written as received.
	    if(iniPlugin != null) {
		out.print(iniPlugin.isprint(responseText,false));
	    }else {
		out.print(responseText);
	    }
	} catch (Exception e) {
	    throw new CertRelayException(e, 10, "서버간 통신 중 오류");
	} finally {
	    logger.debug("ByPass Info : " + logBuf.toString());
	    try {if (printWriter != null) { printWriter.close(); }} catch(Exception e) {}
	    try {if (inStream != null) { inStream.close(); }} catch(Exception e) {}
	}
    }

    /**
     * Same forwarding as byPassAction, but only the Content-Type header is copied, the reply is
     * always decoded with the platform default charset, and only the URL and query are logged.
     */
    public void byPassAction2(PrintWriter out) throws CertRelayException {
	InputStream inStream = null;
	PrintWriter printWriter = null;
	try {
	    String query; 
	    if(svrInfo.getBoolean("use_encrypt")) {
				query = super.getEncryptQueryString();
				query= query + "&SVer="+super.encrypt("1.2") + "&bypassCode=" + super.encrypt(BYPASS_CODE)
							+ "&" + "use_encrypt" + "=true";
		} else {
				query = super.getQueryString();
				query = query + "&SVer=1.2"
											+ "&bypassCode=" + BYPASS_CODE;
		}
	    String connUrlStr = null;
	    if(svrInfo.getBoolean("use_multi_version")) {
	    	connUrlStr = svrInfo.getMultiByPassServerUrl(12);	
	    } else {
	    	connUrlStr = svrInfo.getByPassServerUrl(getAuthCodeServerIndex());	
	    }
	    logger.debug("#By pass URL : " + connUrlStr);
	    logger.debug("#By pass Query : " + query);

	    URL url = new URL(connUrlStr);
	    URLConnection urlConn = url.openConnection();
	    String content = request.getContentType();
	    if (content != null) {
		urlConn.setRequestProperty("Content-Type",content);
	    }
	    
	    urlConn.setDoOutput(true);
	    urlConn.setDoInput(true);
	    printWriter = new PrintWriter(urlConn.getOutputStream());
	    printWriter.print(query);
	    printWriter.flush();
	    inStream = urlConn.getInputStream();
	    String responseText = new String(toByteArray(inStream));

	    if(iniPlugin != null) {
		out.print(iniPlugin.isprint(responseText,false));
	    }else {
		out.print(responseText);
	    }
	} catch (Exception e) {
	    throw new CertRelayException(e, 10, "서버간 통신 중 오류");
	} finally {
	    try {if (printWriter != null) { printWriter.close(); }} catch(Exception e) {}
	    try {if (inStream != null) { inStream.close(); }} catch(Exception e) {}
	}
    }


    /**
     * Builds a numeric code of size / auth_block_size blocks, each a random value below
     * authBlockRange formatted by toZeroPad to authBlockSize width. The first block is nudged so
     * that it modulo svrSize equals thisSvrIndex, which lets getAuthCodeServerIndex send later
     * requests back to this server. Any failure becomes error 11.
     */
    private String generateAuthCode(int size) throws CertRelayException {
	StringBuffer buf = new StringBuffer();
	try {
	    int blockCount = size / svrInfo.getInteger("auth_block_size");
	    for (int i = 0 ; i < blockCount ; i++) {
		int blockInt = authCodeRandom.nextInt(this.authBlockRange);
		// the first block is shifted so that it maps to this server's index
		if (i == 0 && this.svrSize > 0) {
		    int idx = blockInt % svrSize;
		    if (idx != this.thisSvrIndex) {
			// Shifting by the difference fixes the remainder; if that passes the range,
			// subtracting svrSize keeps the remainder. With 3 servers, index 2 and range 10000:
			// 100 has remainder 1 and becomes 101, while 9999 has remainder 0, gives 10001, and
			// becomes 9998, which also has remainder 2.
			int tmp = blockInt + (this.thisSvrIndex - idx);
			blockInt = tmp < this.authBlockRange ? tmp : tmp - svrSize;
		    }
		}
		String blockIntStr = toZeroPad(this.authBlockSize, blockInt);
		buf.append(blockIntStr);
	    }
	    logger.debug("Generate Auth Code : " + buf.toString());
	} catch (Exception e) {
	    throw new CertRelayException(e, 11, "인증코드 생성 중 오류");
	}

	return buf.toString();
    }

    /**
     * Parses the first authBlockSize characters of AuthNum and takes them modulo svrSize; with
     * block size 4, code "9998..." and 3 servers, the result is 2. A missing, too short or
     * non-numeric code gives -1, and with one server or none it is always 0.
     */
    private int getAuthCodeServerIndex() {
	if (this.svrSize > 1) {
	    try {
		int authNum = Integer.parseInt(param.getString(AUTH_NUM)
					       .substring(0,authBlockSize));
		return authNum % this.svrSize;
	    } catch(Exception e) {
		return -1;
	    }
	}
	return 0;
    }

    /**
     * Dispatches on an exact, case-sensitive match of Action and returns the reply text. An
     * unknown or empty action returns ERR_14005, with "null" shown for empty. Any exception is
     * logged, sets status 500 and yields an empty string.
     */
    public String getResponse() {
	try {
	    String action = param.getString(ACTION);
	    if (ACTION_EXPORT.equals(action)) {
		logger.info("[" + this.remoteAddress + "]" + "Request action : 인증서 내보내기(Export)");
		return getExportAction();
	    }
	    if (ACTION_IMPORT.equals(action)) {
		logger.info("[" + this.remoteAddress + "]" + "Request action : 인증서 가져오기(Import)");
		return getImportAction();
	    }
	    if (ACTION_LISTVIEW.equals(action)) {
		logger.info("[" + this.remoteAddress + "]" + "Request action : 상태 보기(View)");
		return getListViewAction();
	    }
	    if (ACTION_GET_STATUS.equals(action)) {
		logger.info("[" + this.remoteAddress + "]" + "Request action : 상태 값 얻기(Get)");
		return getStatusGetAction();
	    }
	    if (ACTION_SET_STATUS.equals(action)) {
		logger.info("[" + this.remoteAddress + "]" + "Request action : 상태 값 설정(Set)");
		return getStatusSetAction();
	    }

	    action = StringUtil.isNullEmpty(action) ? "null" : action;
	    logger.warn("[" + this.remoteAddress
		    + "]" + "Request action : 알수 없음(Unknow) " + action);
	    return certMsg.getMessage("ERR_14005", action);

	} catch(Exception e) {
	    e.printStackTrace();
	    logger.error(e);
	    logger.error(param.toString());
	    response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	}
	return "";
    }

    /**
     * Validates in order: EncCert present, Size numeric, Size a multiple of the block size, then
     * Size within 8..32. With block size 4, Size 10 fails with ERR_11004, while Size 12 yields
     * three blocks. It then tries up to 1000 generated codes until one is not already a certTable
     * key, and stores the certificate under it with status RECEIVE. If all 1000 collide, ERR_11002
     * is returned.
     */
    private String getExportAction() throws CertRelayException {
	try {
	    int authCodeSize = 0;

	    if (param.getString(ENC_CERT) == null) {
		logger.warn(certMsg.getMessage("ERR_11001"));
		return certMsg.getMessage("ERR_11001");
	    }

	    try {
		authCodeSize = Integer.parseInt(param.getString(AUTH_SIZE));
	    } catch(Exception ex) {
		logger.warn(certMsg.getMessage("ERR_11003", param.getString(AUTH_SIZE)));
		return certMsg.getMessage("ERR_11003",
				param.getString(AUTH_SIZE));
	    }

	    if ((authCodeSize % this.authBlockSize) != 0) {
		logger.warn(certMsg.getMessage("ERR_11004",
					String.valueOf(this.authBlockSize)));
		return certMsg.getMessage("ERR_11004",
				String.valueOf(this.authBlockSize));
	    }

	    if(authCodeSize < MIN_AUTHCODE_SIZE ||
		authCodeSize > MAX_AUTHCODE_SIZE)
	    {
		logger.warn(certMsg.getMessage("ERR_11005",
					String.valueOf(authCodeSize),
					String.valueOf(MIN_AUTHCODE_SIZE),
					String.valueOf(MAX_AUTHCODE_SIZE)));
		return certMsg.getMessage("ERR_11005",
				String.valueOf(authCodeSize),
				String.valueOf(MIN_AUTHCODE_SIZE),
				String.valueOf(MAX_AUTHCODE_SIZE));
	    }

	    String generatedCode = null;
	    for (int i = 0 ; i < 1000 ; i++) {
		String createdCode = generateAuthCode(authCodeSize);
		if (!certTable.containsKey(createdCode)) {
		    generatedCode = createdCode;
		    break;
		}
	    }

	    if (generatedCode != null) {
		Object[] storeObject = {new Long(System.currentTimeMillis()),
					param.getString(ENC_CERT),
					STATUS_RECEIVE};

		certTable.remove(generatedCode);
		certTable.put(generatedCode, storeObject);
		logger.info("[Export] Create Auth Code : " 
				+ certMsg.getMessage("EXP_OK", generatedCode));
		return certMsg.getMessage("EXP_OK", generatedCode);
	    } 

	    logger.warn(certMsg.getMessage("ERR_11002"));
	    return certMsg.getMessage("ERR_11002");

	} catch (CertRelayException e)  {
	    throw e;
	} catch(Exception e) {
	    throw new CertRelayException(e, 12, "인증서 내보내기 과정 중 오류");
	}
    }

    /**
     * Returns the stored certificate for AuthNum inside IMP_OK and marks the entry SEND, keeping
     * its time and certificate. Entries in RECEIVE or SEND are both accepted, so a code can be
     * imported again until it is completed or cancelled. The error order is: no code ERR_12004,
     * unknown code ERR_12003, other status ERR_12001, then no certificate ERR_12002.
     */
    private String getImportAction() throws CertRelayException {
	try {
	    String authNum = param.getString(AUTH_NUM);
	    String isOpenStorage = param.getString(OPEN_STORAGE);

	    if (!StringUtil.isNullEmpty(authNum)) {
		Object[] cacheObj = (Object[])certTable.get(authNum);
		if (cacheObj != null) {
		    String statusV = (String)cacheObj[IDX_STATE];

		    if (!STATUS_RECEIVE.equals(statusV) &&
			!STATUS_SEND.equals(statusV))
		    {
			logger.warn(certMsg.getMessage("ERR_12001",statusV));
			return certMsg.getMessage("ERR_12001",statusV);
		    }

		    if (cacheObj[IDX_CERT] != null) {
			// A certificate that isBrowserCert accepts is released only when OpenStorage is
			// exactly "TRUE"; otherwise ERR_12005 is returned and the status is left unchanged.
			if(isBrowserCert((String)cacheObj[IDX_CERT])) {
			    if (isOpenStorage == null ||
				isOpenStorage.equals("") ||
				!isOpenStorage.equals("TRUE"))
			    {
				logger.warn(certMsg.getMessage("ERR_12005"));
				return certMsg.getMessage("ERR_12005");
			    }
			}

			Object[] storeObject = {cacheObj[IDX_TIME], cacheObj[IDX_CERT], STATUS_SEND};
			certTable.remove(authNum);
			certTable.put(param.getString(AUTH_NUM), storeObject);

			logger.info("[Import] "+" : " 
					+ certMsg.getMessage("IMP_OK",(String)cacheObj[IDX_CERT]));
			return certMsg.getMessage("IMP_OK", (String)cacheObj[IDX_CERT]);
		    }

		    logger.warn(certMsg.getMessage("ERR_12002"));
		    return certMsg.getMessage("ERR_12002");
		}

		logger.warn(certMsg.getMessage("ERR_12003"));
		return certMsg.getMessage("ERR_12003");
	    }

	    logger.warn(certMsg.getMessage("ERR_12004"));
	    return certMsg.getMessage("ERR_12004");

	} catch (Exception e)  {
	    throw new CertRelayException(e, 13, "인증서 가져오기 과정 중 오류");
	}
    }

    /**
     * When Pwd matches certViewPwd, lists every cached entry as an HTML line ending in br, showing
     * store time, code, the first 30 characters of the certificate with its full length, and
     * status. A wrong or missing password returns an empty string. The IP shown on every line is
     * the requester's remoteAddress, not a per-entry value.
     */
    private String getListViewAction() throws CertRelayException {
	try {
	    StringBuffer buf = new StringBuffer();
	    if (this.certViewPwd.equals(param.getString(PWD))) {
		Enumeration keys = certTable.keys();
		int count = 0;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
		buf.append("Current Time : " + sdf.format(new Date()) + "<br>");
		while(keys.hasMoreElements()) {
		    String key = (String)keys.nextElement();
		    Object[] cacheObj  = (Object[])certTable.get(key);  

		    // An entry removed after keys() was taken comes back null and is skipped.
		    if (cacheObj == null) {
			continue;
		    }

		    Long storedTime = (Long)cacheObj[IDX_TIME];
		    String encCertSize = "(0 bytes)";
		    String encCert = (String)cacheObj[IDX_CERT];
		    if (encCert != null) {
			encCertSize = "(" + encCert.length() + " bytes)";
			if (encCert.length() > 30) {
			    encCert = encCert.substring(0,30);
			}
		    }
		    String statusV = (String)cacheObj[IDX_STATE];

		    buf.append("IP: ").append(this.remoteAddress)
			.append(" (").append(++count)
			.append(")[").append(sdf.format(new Date(storedTime.longValue())));
		    buf.append("][").append(key).append("]")
			.append("[").append(encCert).append(encCertSize).append("]")
			.append("[").append(" ").append(statusV).append(" ").append("]")
			.append("<br>");
		}
	    }
	    logger.debug(buf.toString());
	    return buf.toString();
	} catch (Exception e) {
	    throw new CertRelayException(e, 14, "Cache된 인증서 상태 조회 중 오류");
	}
    }

    /**
     * Reports the status of AuthNum. An entry in COMPLETE or CANCEL, compared ignoring case, is
     * removed on this read, so a second query for the same code returns ERR_13002. CANCEL is
     * reported as ERR_14006, and any other status as GET_OK carrying the status.
     */
    private String getStatusGetAction() throws CertRelayException {
	try {
	    String authNum = param.getString(AUTH_NUM);
	    if (!StringUtil.isNullEmpty(authNum)) {
		Object[] cacheObj = (Object[])certTable.get(param.getString(AUTH_NUM));
		if (cacheObj != null) {
		    if (cacheObj[IDX_STATE] != null) {
			if (STATUS_COMPLETE.equalsIgnoreCase((String)cacheObj[IDX_STATE]) ||
			    STATUS_CANCEL.equalsIgnoreCase((String)cacheObj[IDX_STATE]))
			{
			    certTable.remove(param.getString(AUTH_NUM));
			}

			if (STATUS_CANCEL.equalsIgnoreCase((String)cacheObj[IDX_STATE])) {
			    logger.debug(certMsg.getMessage("ERR_14006",(String)cacheObj[IDX_STATE]));
			    return certMsg.getMessage("ERR_14006", (String)cacheObj[IDX_STATE]);
			}

			logger.debug(certMsg.getMessage("GET_OK",(String)cacheObj[IDX_STATE]));
			return certMsg.getMessage("GET_OK", (String)cacheObj[IDX_STATE]);
		    }

		    logger.warn(certMsg.getMessage("ERR_13001"));
		    return certMsg.getMessage("ERR_13001");
		}

		logger.warn(certMsg.getMessage("ERR_13002"));
		return certMsg.getMessage("ERR_13002");
	    }

	    logger.warn(certMsg.getMessage("ERR_13003"));
	    return certMsg.getMessage("ERR_13003");

	} catch (Exception e) {
	    throw new CertRelayException(e, 15, "인증서 처리 상태 조회 중 오류");
	}
    }

    /**
     * Accepts only COMPLETE or CANCEL, compared case-sensitively, and stores it with the entry's
     * original time and certificate. Any other status leaves the entry untouched and returns
     * ERR_14001. Earlier checks return ERR_14004 for no code, ERR_14003 for no status and
     * ERR_14002 for an unknown code.
     */
    private String getStatusSetAction() throws CertRelayException {
	try {
	    String authNum = param.getString(AUTH_NUM);
	    if (!StringUtil.isNullEmpty(authNum)) {
		String status = param.getString(STATUS);
		if (!StringUtil.isNullEmpty(status)) {
		    Object[] cacheObj = (Object[])certTable.get(authNum);
		    if (cacheObj != null) {
			Object[] tmpObj = {cacheObj[IDX_TIME], cacheObj[IDX_CERT], status};
			if (status.equals(STATUS_COMPLETE) || status.equals(STATUS_CANCEL)) {
			    certTable.remove(authNum);
			    certTable.put(authNum, tmpObj);
			}
			if (status.equals(STATUS_COMPLETE)) {
			    logger.debug(certMsg.getMessage("SET_OK"));
			    return certMsg.getMessage("SET_OK");
			} else if (status.equals(STATUS_CANCEL)) {
			    logger.debug(certMsg.getMessage("SET_OK_2"));
			    return certMsg.getMessage("SET_OK_2");
			} else {
			    logger.warn(certMsg.getMessage("ERR_14001",param.getString(STATUS)));
			    return certMsg.getMessage("ERR_14001",param.getString(STATUS));
			}
		    }

		    logger.warn(certMsg.getMessage("ERR_14002"));
		    return certMsg.getMessage("ERR_14002");
		}

		logger.warn(certMsg.getMessage("ERR_14003"));
		return certMsg.getMessage("ERR_14003");
	    }

	    logger.warn(certMsg.getMessage("ERR_14004"));
	    return certMsg.getMessage("ERR_14004");
	} catch (Exception e) {
	    throw new CertRelayException(e, 16, "인증서 처리 상태 저장 중 오류");
	}
    }

    /**
     * Logs the request, then forwards it through byPassAction when AuthNum is present and another
     * server owns it; otherwise it writes getResponse, passed through iniPlugin when present.
     * Exceptions are not rethrown: they set status 500 and are logged, and the end line is logged
     * in every case.
     */
    public void writeResponse(PrintWriter out) {
	try {
	    logger.debug("IP["+ this.remoteAddress + "] Certificate Relay Start");
	    logger.debug(this.param.toString());
	    logger.debug("-------------------------------------------------------------------------");
	    StringBuffer buf = new StringBuffer();
	    buf.append("\n");
	    buf.append("# Client -> Server : Request parameters\n");
	    buf.append("# ACTION : " + param.getString(ACTION)).append("\n");
	    buf.append("# This Server : " + this.thisSvrIndex).append("\n");
	    buf.append("# Server Size : " + this.svrSize).append("\n");
	    buf.append("# AuthBlockSize : " + this.authBlockSize).append("\n");
	    buf.append("# Auth Code : " + (param.getString(AUTH_NUM) == null ? "null" : param.getString(AUTH_NUM))).append("\n");
	    logger.debug(buf.toString());

	    // A request without AuthNum skips the routing check entirely and is answered locally.
	    if(param.getString(AUTH_NUM) != null && !checkCorrectServer()) {
		byPassAction(out);
	    } else {
		if(iniPlugin != null) {
		    out.print(iniPlugin.isprint(this.getResponse(),false));
		}else {
		    out.print(this.getResponse());
		}
	    }
	} catch(Exception e) {
	    response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	    try {
		e.printStackTrace();
		logger.error("["+ this.param.toString() + "]");
	    } catch(Exception e2) { e.printStackTrace(); }
	}
	logger.debug("IP["+ this.remoteAddress + "] Certificate Relay End");
    }

    /**
     * Base64-decodes the string, BER-decodes it as a PKCS#12 PFX, and walks every SafeContents and
     * SafeBag. Returns true at the first certificate whose subject DN contains "personalB", and
     * false if none does. Decode or parse failures become error 16.
     */
    public boolean isBrowserCert(String encCert) throws CertRelayException {
	try {
	    byte[] pfxBytes = Base64Util.decode(encCert.getBytes());
	    InputStream byteStream = new ByteArrayInputStream(pfxBytes);
	    PFX pfx = new PFX();
	    BERDecoder dec = new BERDecoder(byteStream);
	    pfx.decode(dec);

	    Enumeration pfxEnum = pfx.elements();
	    while(pfxEnum.hasMoreElements()) {
		SafeContents safeContent = (SafeContents)pfxEnum.nextElement();
		Enumeration safeEnum = safeContent.elements();
		while(safeEnum.hasMoreElements()) {
		    SafeBag bag = (SafeBag)safeEnum.nextElement();
		    Object obj = bag.getBagValue();
		    if (obj instanceof X509Certificate || obj instanceof X509CertImpl) {
			X509Certificate cert = (X509Certificate)obj;
			String strSubjectDN = cert.getSubjectDN().toString();

			if(strSubjectDN.indexOf("personalB") != -1) {
			    return true;
			}
		    }
		}
	    }

	    return false;
	} catch (Exception e) {
	    throw new CertRelayException(e, 16, "인증서 처리 상태 저장 중 오류");
	}
    }
}
