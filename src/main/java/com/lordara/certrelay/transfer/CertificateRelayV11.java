/*
 * Handles one v11 relay request: REQUEST issues a numeric code, EXPORT stores certificate text
 * under that code, IMPORT hands it out once, and LISTVIEW lists the held entries to a caller who
 * gives the view password. Entries live in the certTable inherited from CertificateRelay, each an
 * array of {creation time, certificate} keyed by code. When several servers are configured, the
 * first block of each generated code is chosen so that its value modulo the server count equals
 * the issuing server's index. writeResponse is the entry point: a request whose code names another
 * server is forwarded there by byPassAction, and any other request is dispatched on Action by
 * getResponse, whose text is written out.
 */
package com.lordara.certrelay.transfer;

import com.lordara.certrelay.exception.CertRelayException;
import com.lordara.certrelay.init.InitializeServlet;
import com.lordara.core.util.StringUtil;

import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * v11 인증서 중계 Class
 * REQUEST로 인증코드를 받고, EXPORT로 그 코드에 인증서를 저장하며, IMPORT로 가져간다.
 */
public class CertificateRelayV11 extends CertificateRelay {
	public static final String ACTION = "Action";
	public static final String AUTH_NUM = "AuthNum";
	public static final String ENC_CERT = "EncCert";
	public static final String PWD = "Pwd";
	public static final String AUTH_SIZE = "Size";

	public static final String ACTION_REQUEST = "REQUEST";
	public static final String ACTION_EXPORT = "EXPORT";
	public static final String ACTION_IMPORT = "IMPORT";
	public static final String ACTION_LISTVIEW = "LISTVIEW";

	/**
	 * Bounds on the requested code length in digits, checked in getRequestAction after the
	 * block-size check.
	 */
	private static final int MIN_AUTHCODE_SIZE = 8;
	private static final int MAX_AUTHCODE_SIZE = 32;
	private static final SecureRandom authCodeRandom = new SecureRandom();

	/**
	 * Position of this server in the configured server list; generated codes carry it in their
	 * first block.
	 */
	private int thisSvrIndex;
	private int svrSize;
	/**
	 * Digits per code block; a code of Size digits is Size / authBlockSize blocks, and the first
	 * block alone decides the owning server.
	 */
	private int authBlockSize;
	/**
	 * 10 to the power authBlockSize, the exclusive upper bound for one block's random value, e.g.
	 * 10000 for 4-digit blocks.
	 */
	private int authBlockRange;

	public CertificateRelayV11(ServletContext application, ServletRequest req, ServletResponse res) throws CertRelayException {
		super(application, "v11", (HttpServletRequest)req, (HttpServletResponse)res);
	}

	/**
	 * Fills the four server and block fields that code generation and routing read.
	 */
	protected void initialize() throws CertRelayException {
		this.thisSvrIndex = super.getThisServerIndex("server_index");
		this.svrSize = svrInfo.getServerSize();
		this.authBlockSize = svrInfo.getInteger("auth_block_size");
		this.authBlockRange = (int)Math.pow(10, authBlockSize);
	}

	/**
	 * 인증코드의 첫 블럭이 가리키는 서버가 현재 서버인지 확인한다. (REQUEST는 새 코드를 만드므로 항상 현재 서버)
	 */
	public boolean checkCorrectServer() throws CertRelayException {
		// A lone server owns every code, and REQUEST has no code yet because it makes one here, so
		// neither is ever forwarded; the action name is compared here without regard to case.
		if (this.svrSize <= 1 || ACTION_REQUEST.equalsIgnoreCase(param.getString(ACTION))) {
			return true;
		}
		int authCodeSvrIdx = getAuthCodeServerIndex();
		// A code that is too short or not numeric gives -1 and fails the request with error 29
		// instead of being forwarded to a guessed server.
		if (authCodeSvrIdx < 0) {
			throw new CertRelayException(29, "지원 할 수 없는 인증 코드 입니다. " + authCodeSvrIdx);
		}
		logger.info("Request Server Index : " + authCodeSvrIdx + " --> Target Server Index : " + this.thisSvrIndex);
		return this.thisSvrIndex == authCodeSvrIdx;
	}

	/**
	 * Maps a code to its owning server: the first authBlockSize digits as a number modulo the
	 * server count, e.g. code 56781234 with 4-digit blocks and 2 servers gives 5678 % 2 = 0; a
	 * null, short or non-numeric code gives -1, and a single-server setup always gives 0.
	 */
	private int getAuthCodeServerIndex() {
		if (this.svrSize > 1) {
			try {
				return Integer.parseInt(param.getString(AUTH_NUM).substring(0, authBlockSize)) % this.svrSize;
			} catch (Exception e) {
				return -1;
			}
		}
		return 0;
	}

	/**
	 * 인증코드를 담당하는 서버로 요청을 전달하고 그 응답을 그대로 넘겨준다.
	 */
	public void byPassAction(PrintWriter out) throws CertRelayException {
		InputStream inStream = null;
		PrintWriter printWriter = null;
		try {
			String query;
			// With encryption on, the forwarded query is the encrypted form of the incoming
			// parameters plus the encrypted version and bypass code, with use_encrypt=true
			// appended unencrypted; otherwise everything is sent in the clear.
			if (svrInfo.getBoolean(USE_ENCRYPT)) {
				query = super.getEncryptQueryString() + "&SVer=" + super.encrypt("1.1")
						+ "&bypassCode=" + super.encrypt(BYPASS_CODE) + "&" + USE_ENCRYPT + "=true";
			} else {
				query = super.getQueryString() + "&SVer=1.1&bypassCode=" + BYPASS_CODE;
			}
			// The target is the single multi-version bypass URL when use_multi_version is set,
			// otherwise the bypass URL of the server that the code's first block names.
			String connUrlStr = svrInfo.getBoolean("use_multi_version")
					? svrInfo.getMultiByPassServerUrl(11) : svrInfo.getByPassServerUrl(getAuthCodeServerIndex());
			logger.debug("#By pass URL : " + connUrlStr + "\n#By pass Query : " + query);

			URLConnection urlConn = new URL(connUrlStr).openConnection();
			// Every incoming header with a non-blank value is copied onto the forwarded
			// connection; blank ones are dropped.
			Enumeration enumer = request.getHeaderNames();
			while (enumer.hasMoreElements()) {
				String pName = (String)enumer.nextElement();
				String pValue = request.getHeader(pName);
				if (pValue != null && pValue.trim().length() > 0) {
					urlConn.setRequestProperty(pName, pValue);
				}
			}
			// Output must be enabled before getOutputStream; the query is written and flushed as
			// the request body before the response stream is opened.
			urlConn.setDoOutput(true);
			urlConn.setDoInput(true);
			printWriter = new PrintWriter(urlConn.getOutputStream());
			printWriter.print(query);
			printWriter.flush();
			inStream = urlConn.getInputStream();

			// The whole reply is read into memory and decoded with the configured response
			// charset, or the platform default when none is set, then passed through the plugin's
			// isprint when a plugin is present, as local answers are.
			String responseText = InitializeServlet.responseCharSet != null
					? new String(toByteArray(inStream), InitializeServlet.responseCharSet) : new String(toByteArray(inStream));
			out.print(iniPlugin != null ? iniPlugin.isprint(responseText, false) : responseText);
		} catch (Exception e) {
			// Any failure, from building the URL to reading the reply, becomes error 10, so the
			// caller sees one kind of exception.
			throw new CertRelayException(e, 10, "서버간 통신 중 오류");
		} finally {
			// Each close has its own try, so a failing writer close still lets the input stream be
			// closed.
			try { if (printWriter != null) printWriter.close(); } catch (Exception e) {}
			try { if (inStream != null) inStream.close(); } catch (Exception e) {}
		}
	}

	/**
	 * Builds a code of size / authBlockSize zero-padded random blocks from a SecureRandom;
	 * getRequestAction has already made size a multiple of the block size, so e.g. size 8 with
	 * 4-digit blocks gives two blocks of 0000 to 9999.
	 */
	private String generateAuthCode(int size) throws CertRelayException {
		StringBuffer buf = new StringBuffer();
		try {
			for (int i = 0; i < size / this.authBlockSize; i++) {
				int blockInt = authCodeRandom.nextInt(this.authBlockRange);
				// 첫 블럭은 현재 서버의 Index를 가리키도록 조정한다.
				if (i == 0 && this.svrSize > 0) {
					// Rounds the first block down to a multiple of svrSize and adds this server's
					// index, so block % svrSize equals thisSvrIndex; e.g. 5678 with 2 servers and
					// index 1 gives 5678 - 0 + 1 = 5679.
					blockInt = blockInt - (blockInt % svrSize) + this.thisSvrIndex;
					// Adding the index can pass the top of the range; stepping back one svrSize
					// keeps the remainder, e.g. 9999 with 3 servers and index 2 gives 10001, then
					// 9998, and 9998 % 3 = 2.
					if (blockInt >= this.authBlockRange) blockInt -= svrSize;
				}
				buf.append(toZeroPad(this.authBlockSize, blockInt));
			}
			logger.debug("Generate Auth Code : " + buf.toString());
		} catch (Exception e) {
			throw new CertRelayException(e, 11, "인증코드 생성 중 오류");
		}
		return buf.toString();
	}

	/**
	 * Dispatches on the exact, case-sensitive Action value; each branch returns the message text
	 * to write, and an unknown or missing action gives ERR_14005 naming that action.
	 */
	public String getResponse() {
		String action = param.getString(ACTION);
		try {
			if (ACTION_REQUEST.equals(action)) {
				logger.info("[" + remoteAddress + "]Request action : 인증코드 요청(Request)");
				return getRequestAction();
			}
			if (ACTION_EXPORT.equals(action)) {
				logger.info("[" + remoteAddress + "]Request action : 인증서 내보내기(Export)");
				return getExportAction();
			}
			if (ACTION_IMPORT.equals(action)) {
				logger.info("[" + remoteAddress + "]Request action : 인증서 가져오기(Import)");
				return getImportAction();
			}
			if (ACTION_LISTVIEW.equals(action)) {
				logger.info("[" + remoteAddress + "]Request action : 상태 보기(View)");
				return getListViewAction();
			}
			// A missing action is named as the word null in the message.
			action = StringUtil.isNullEmpty(action) ? "null" : action;
			logger.warn("[" + remoteAddress + "]Request action : 알수 없음(Unknow) " + action);
			return certMsg.getMessage("ERR_14005", action);
		} catch (Exception e) {
			logger.error(e);
			logger.error(param.toString());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		return "";
	}

	/**
	 * Logs the message with the caller's address and returns it unchanged, so each check can end
	 * with return warn(...).
	 */
	private String warn(String msg) {
		logger.warn("[" + remoteAddress + "]" + msg);
		return msg;
	}

	/**
	 * Size 자리의 인증코드를 만들어 빈 항목 {시간, null}으로 등록한다.
	 */
	private String getRequestAction() throws CertRelayException {
		// Checks run in this order: Size must parse, then be a multiple of the block size, then
		// lie within 8..32; e.g. Size 6 with 4-digit blocks fails the multiple check and gets
		// ERR_11004, not the range error.
		int authCodeSize;
		try {
			authCodeSize = Integer.parseInt(param.getString(AUTH_SIZE));
		} catch (Exception ex) {
			return warn(certMsg.getMessage("ERR_11003", param.getString(AUTH_SIZE)));
		}
		if ((authCodeSize % this.authBlockSize) != 0) {
			return warn(certMsg.getMessage("ERR_11004", String.valueOf(this.authBlockSize)));
		}
		if (authCodeSize < MIN_AUTHCODE_SIZE || authCodeSize > MAX_AUTHCODE_SIZE) {
			return warn(certMsg.getMessage("ERR_11005", String.valueOf(authCodeSize),
					String.valueOf(MIN_AUTHCODE_SIZE), String.valueOf(MAX_AUTHCODE_SIZE)));
		}
		// Up to 1000 fresh codes are tried, and the first one not already in the table is taken;
		// if all 1000 collide, ERR_11002 is returned.
		for (int i = 0; i < 1000; i++) {
			String code = generateAuthCode(authCodeSize);
			if (!certTable.containsKey(code)) {
				// A new entry holds its creation time and no certificate; IMPORT treats the null
				// slot as not yet exported.
				Object[] storeObject = {new Long(System.currentTimeMillis()), null};
				certTable.put(code, storeObject);
				logger.info("[Request] Create Auth Code : " + code);
				return certMsg.getMessage("REQ_OK", code);
			}
		}
		return warn(certMsg.getMessage("ERR_11002"));
	}

	/**
	 * Stores the certificate under a code that REQUEST has issued; EncCert is checked first, so a
	 * call missing both parameters gets ERR_11001, and a null or unknown code gets
	 * EXP_INVALID_AUTHCODE.
	 */
	private String getExportAction() {
		String authNum = param.getString(AUTH_NUM);
		if (param.getString(ENC_CERT) == null) {
			return warn(certMsg.getMessage("ERR_11001"));
		}
		Object[] cacheObj = authNum == null ? null : (Object[])certTable.get(authNum);
		if (cacheObj == null) {
			return warn(certMsg.getMessage("EXP_INVALID_AUTHCODE"));
		}
		// A fresh array replaces the entry and keeps the time set by REQUEST; a second EXPORT to
		// the same code replaces the earlier certificate.
		Object[] storeObject = {cacheObj[IDX_TIME], param.getString(ENC_CERT)};
		certTable.put(authNum, storeObject);
		logger.info("[Export] Auth Code : " + authNum);
		return certMsg.getMessage("EXP_OK");
	}

	/**
	 * Hands the certificate out once: an empty code gives ERR_12004, an unknown code ERR_12003,
	 * and a code with no certificate yet ERR_12001.
	 */
	private String getImportAction() {
		String authNum = param.getString(AUTH_NUM);
		if (StringUtil.isNullEmpty(authNum)) {
			return warn(certMsg.getMessage("ERR_12004"));
		}
		Object[] cacheObj = (Object[])certTable.get(authNum);
		if (cacheObj == null) {
			return warn(certMsg.getMessage("ERR_12003"));
		}
		if (cacheObj[IDX_CERT] == null) {
			return warn(certMsg.getMessage("ERR_12001"));
		}
		// Removing the entry before answering makes the code single-use; a repeat IMPORT gets
		// ERR_12003.
		certTable.remove(authNum);
		logger.info("[Import] Auth Code : " + authNum);
		return certMsg.getMessage("IMP_OK", (String)cacheObj[IDX_CERT]);
	}

	/**
	 * Lists every entry only when Pwd matches the view password; otherwise the result is the empty
	 * string, not an error message.
	 */
	private String getListViewAction() {
		StringBuffer buf = new StringBuffer();
		if (this.certViewPwd.equals(param.getString(PWD))) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
			buf.append("Current Time : " + sdf.format(new Date()) + "<br>");
			Enumeration keys = certTable.keys();
			int count = 0;
			while (keys.hasMoreElements()) {
				String key = (String)keys.nextElement();
				Object[] cacheObj = (Object[])certTable.get(key);
				if (cacheObj == null) continue;
				String encCert = (String)cacheObj[IDX_CERT];
				// Each line shows the certificate's first 30 characters and its full length; an
				// entry with no certificate shows null and a zero length.
				String encCertSize = "(0 bytes)";
				if (encCert != null) {
					encCertSize = "(" + encCert.length() + " bytes)";
					if (encCert.length() > 30) encCert = encCert.substring(0, 30);
				}
				// The IP on every line is the address of the viewer making this request, and the
				// counter numbers the lines from 1.
				buf.append("IP: ").append(this.remoteAddress).append(" (").append(++count).append(")[")
					.append(sdf.format(new Date(((Long)cacheObj[IDX_TIME]).longValue()))).append("][").append(key).append("]")
					.append("[").append(encCert).append(encCertSize).append("]<br>");
			}
		}
		logger.debug(buf.toString());
		return buf.toString();
	}

	/**
	 * A request that carries AuthNum and whose code names another server is forwarded; anything
	 * else, REQUEST included, is answered here, through the plugin's isprint when a plugin is
	 * present.
	 */
	public void writeResponse(PrintWriter out) {
		try {
			logger.debug("IP[" + remoteAddress + "] Certificate Relay Start " + param.toString());
			// A forwarding error, or a bad code rejected by checkCorrectServer, ends in status 500
			// with nothing written by this method.
			if (param.getString(AUTH_NUM) != null && !checkCorrectServer()) {
				byPassAction(out);
			} else if (iniPlugin != null) {
				out.print(iniPlugin.isprint(this.getResponse(), false));
			} else {
				out.print(this.getResponse());
			}
		} catch (Exception e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			logger.error("[" + remoteAddress + "]" + param.toString(), e);
		}
		logger.debug("IP[" + remoteAddress + "] Certificate Relay End");
	}
}
