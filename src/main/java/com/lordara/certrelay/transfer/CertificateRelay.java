/*
 * Holds short-lived certificate entries for a servlet relay and gives subclasses the shared steps
 * of request handling. The constructor sets no-cache headers and picks the server and message
 * settings for the requested version. It reads the random-source, expiry, store-path and
 * encryption options from those settings, then attaches to a table shared through the
 * ServletContext, drops expired entries, calls the subclass's initialize, and loads a plug-in if
 * one is requested. Subclasses fill param through setParameter, which can decrypt and always
 * escapes the value, then answer through getResponse and writeResponse. Each table entry is an
 * Object array read by the IDX_TIME, IDX_CERT and IDX_STATE positions.
 */
package com.lordara.certrelay.transfer;

import com.lordara.certrelay.exception.CertRelayException;
import com.lordara.certrelay.init.CertRelayMessageInfoV10;
import com.lordara.certrelay.init.CertRelayMessageInfoV11;
import com.lordara.certrelay.init.CertRelayMessageInfoV12;
import com.lordara.certrelay.init.CertRelayServerInfoV10;
import com.lordara.certrelay.init.CertRelayServerInfoV11;
import com.lordara.certrelay.init.CertRelayServerInfoV12;
import com.lordara.certrelay.init.MessageInfo;
import com.lordara.certrelay.init.ServerInfo;
import com.lordara.certrelay.plugin.IniSafeNetClassLoader;
import com.lordara.certrelay.plugin.IniSafeWebClassLoader;
import com.lordara.core.data.IniSafeData;
import com.lordara.core.util.Base64Util;
import com.lordara.core.util.StringUtil;
import com.lordara.inibase.logger.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Random;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class CertificateRelay {
	public static final String CACHE_KEY = "CertRelayInfo";
	/**
	 * Compared with the PWD parameter in the v10 view branch; only an exact match lists the table.
	 */
	protected String certViewPwd = "CHANGE_ME_VIEW_PASSWORD";
	/**
	 * Setting key that turns on decrypting incoming parameters and loading iniSafeNet.
	 */
	public static final String USE_ENCRYPT = "use_encrypt";
	/**
	 * Set only by setEncryptRequest; setParameter decrypts only while this is true.
	 */
	public boolean encRequest;
	
	protected ServerInfo svrInfo;
	protected MessageInfo certMsg;
	protected Random rand;
	/**
	 * Table shared by every request of the same configured version; it is either a plain Hashtable
	 * or a CertificateFileCache, chosen by file_table_store_path.
	 */
	protected Hashtable certTable;
	
	/**
	 * data
	 */
	protected IniSafeData param = null;
	
	protected final String BYPASS_CODE = "aUuolqpzhJw1imrn3gx5iPWM8Iq";
	
	protected static final String VERSION_10 = "v10";
	protected static final String VERSION_11 = "v11";
	protected static final String VERSION_12 = "v12";
	
	protected boolean useSecureRnd = false;
	/**
	 * Expiry age in milliseconds, compared with currentTimeMillis differences in removeCertTable.
	 */
	protected int removeTime = 0;
	protected String fileStorePath = null;
	protected String version = null;
	
	/**
	 * 이전버전을 사용하고자 하는 환경일때의 필터를 결정함.
	 */
	protected boolean useMultiVersion = false;
	
	/**
	 * HttpServlet
	 */
	protected HttpServletRequest request = null;
	protected HttpServletResponse response = null;
	
	protected static final Logger logger =  Logger.getLogger(CertificateRelay.class);
	
	/**
	 * IniSafeNetClassLoader(EncDec 모듈) 인스턴스
	 */
	private IniSafeNetClassLoader iniSafeNet;
	
	/**
	 * <p>Plug-In 객체를 로딩하여 사용할 수 있는 변수</p>
	 */
	protected IniSafeWebClassLoader iniPlugin = null;
	
	/**
	 * 접속한 IP Address
	 */
	protected String remoteAddress;
	
	/**
	 * Positions inside each stored Object[] entry: the store time as a Long, then the certificate
	 * string.
	 */
	protected static final int IDX_TIME = 0;
	protected static final int IDX_CERT = 1;
	protected static final int IDX_STATE = 2;
	

	/**
	 * The order matters: svrInfo must exist before any settings are read, and version and
	 * fileStorePath must be set before initCertCodeTable uses them.
	 */
	public CertificateRelay(ServletContext application, String version, HttpServletRequest req, HttpServletResponse res) throws CertRelayException{
		try {
			param = new IniSafeData();
			
			this.request = req;
			this.response = res;
			
			this.remoteAddress = request.getRemoteAddr();
			
			/** 응답패킷에 cache 저장 방지 추가 **/
			response.setHeader("Cache-Control", "no-store");
			response.setHeader("Pragma", "no-cache"); 
			response.setDateHeader("Expires", 0); 
			// setHeader replaces the earlier Cache-Control, so HTTP/1.1 clients get no-cache
			// instead of no-store.
			if ( request.getProtocol().equals("HTTP/1.1") )
				response.setHeader("Cache-Control", "no-cache");		
			
			/** 응답패킷에 No-Cache chunked 응답전문용 Header 추가 **/
			if ( req.getHeader("IsAuthCodeResponse") != null ) {
				response.setHeader("IsAuthCodeResponse", "YES");
			}
			if ( req.getHeader("IsCertRoamingResponse") != null ) {
				response.setHeader("IsCertRoamingResponse", "YES");
			}
			
			// Matched case-insensitively, so "V11" selects the same settings as "v11".
			if(VERSION_10.equalsIgnoreCase(version)) {
				/***************************
				 * Server Environment 설정 *
				 ***************************/
				this.svrInfo = new CertRelayServerInfoV10();
				
				/***************************
				 *     Message 설정        *
				 ***************************/
				this.certMsg = new CertRelayMessageInfoV10();
			} else if(VERSION_11.equalsIgnoreCase(version)){
				/***************************
				 * Server Environment 설정 *
				 ***************************/
				this.svrInfo = new CertRelayServerInfoV11();
				
				/***************************
				 *     Message 설정        *
				 ***************************/
				this.certMsg = new CertRelayMessageInfoV11();
			} else if(VERSION_12.equalsIgnoreCase(version)){
				/***************************
				 * Server Environment 설정 *
				 ***************************/
				this.svrInfo = new CertRelayServerInfoV12();
				
				/***************************
				 *     Message 설정        *
				 ***************************/
				this.certMsg = new CertRelayMessageInfoV12();
			} else {
				// No settings object is created here, so the next svrInfo read throws, and the
				// outer catch reports it with code 9.
				System.out.println("Not support version : "+version);
			}
			
			/**
			 * Application Data 시작
			 **/
			/**
			 * 난수 알고리즘 설정 (SecureRandom / Random)
			 */
			this.useSecureRnd = svrInfo.getBoolean("use_secure_random");
			/**
			 * Cache 항목 삭제 제한 시간
			 */
			try {
				// A negative value falls back to 10*60*1000 = 600000 ms, which is ten minutes.
				// Zero is kept, so any entry older than 0 ms is purged by the next request.
				this.removeTime = svrInfo.getInteger("cache_remove_time");
				if( removeTime < 0 ) this.removeTime = 10*60*1000;
			} catch( Exception ex ) {
				this.removeTime = 10*60*1000;
			}
			/**
			 * 인증서 파일 저장 경로
			 */
			this.fileStorePath = svrInfo.getString("file_table_store_path");
			/**
			 * 현재모듈의 버전
			 */
			this.version = svrInfo.getString("version");
			
			/**
			 * Application Data 끝
			 **/
			
			if(svrInfo.getBoolean(USE_ENCRYPT)) {
				// iniSafeNet is set only when use_encrypt is on; setParameter and encrypt call it.
				iniSafeNet = IniSafeNetClassLoader.getInstance();
			}
			
			this.encRequest = false;
			
			// Both branches use SecureRandom. use_secure_random only asks for the SHA1PRNG
			// algorithm, and falls back to the default one if that algorithm is missing.
			if (useSecureRnd) {
				try {
					rand   = SecureRandom.getInstance("SHA1PRNG");
				} catch( NoSuchAlgorithmException e ){
					logger.warn("["+remoteAddress+"]SecureRandom", e );	
					rand = new SecureRandom();
				}
			} else {
				rand = new SecureRandom();
			}
			
			if ( svrInfo.getBoolean("use_multi_version") ) {
				this.useMultiVersion = true;
			}
			
			// Must run after version and fileStorePath are read, because they choose the table key
			// and the table type.
			initCertCodeTable(application);
			
			initialize();
			
			initIniPlugIn();
			
		}catch(CertRelayException e) {
			throw e;
		}catch(Exception e) {
			throw new CertRelayException(e, 9, "["+remoteAddress+"]CertificateRelay \uc0dd\uc131\uc790 \uc624\ub958");
		}
	}
	
	/** 
	 * <p>Plug-In 객체를 로딩하는 메서드</p>
	 * @throws CertRelayException 
	 */
	private void initIniPlugIn() throws CertRelayException{

		// A plug-in is loaded only when the INIpluginData request parameter is present.
		String iniData = request.getParameter("INIpluginData");
		
		if(!StringUtil.isNull(iniData)) {
			PrintWriter out = null;
			try {
				// The writer is taken before the plug-in is built, so that a failure can print the
				// message and stack trace to the client before code 8 is thrown.
				out = response.getWriter();
				iniPlugin = new IniSafeWebClassLoader(request, response);
			} catch(Exception e) {
				if(out != null) {
					out.print("<br>Exception = "+e.getMessage());
					out.print("<br><br><b>printStackTrace</b><br>");
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					e.printStackTrace(pw);

					out.print(sw.toString());
				}

				throw new CertRelayException(e, 8, "["+remoteAddress+"]IniPlugin Data \uc0dd\uc131 \uc911 \uc624\ub958");
			}
		}
	}
	
	/**
	 * Class Member 초기화
	 * 
	 */
	abstract protected void initialize()throws CertRelayException;
	
	/**
	 * 지정된 작업을 하고 결과를 리턴한다.
	 */
	abstract protected String getResponse();

	/**
	 * Client로 Response Data를 기록한다.
	 * @param out
	 */
	abstract public void writeResponse(PrintWriter out);
	
	/**
	 * 생성된 Cert Hashtable이 있으면 가져오고 없으면 생성
	 * 
	 * @param application
	 * @throws CertRelayException
	 */
	public void initCertCodeTable(ServletContext application) throws CertRelayException{
		try{
			// The key is the version string from the server settings, not the constructor's
			// version argument, so two relays share a table only when their configured versions
			// match.
			Hashtable table = (Hashtable)application.getAttribute(version);
			
			/**
			 * 처음일 경우
			 */
			if ( table == null ) {
				// A non-empty store path gives a file-backed CertificateFileCache; otherwise
				// entries live in an in-memory Hashtable.
				if ( !StringUtil.isNullEmpty(fileStorePath) ) {
					table = new CertificateFileCache();
				} else {
					table = new Hashtable();
				}
				application.setAttribute(version, table);
			}
			/**
			 * 중간에 설정이 바뀐경우
			 */
			else {
				// An existing table is checked against the current store path. If its type no
				// longer fits, it is replaced with an empty table of the right type, and its old
				// entries are no longer reachable through this attribute.
				String tableClassName = table.getClass().getName();
				
				/**
				 * 특정주소에 파일을 구성하지 않는데
				 * 파일로 등록된 Cache인경우
				 */
				if ( StringUtil.isNullEmpty(fileStorePath) 
						&& tableClassName.indexOf("CertificateFileCache") != -1 ) {
					table = new Hashtable();
					application.setAttribute(version, table);
				} 
				/**
				 * 특정주소에 파일을 구성할려고 하는데
				 * 파일로 등록되지않은 Cache인 경우
				 */
				else if ( !StringUtil.isNullEmpty(fileStorePath)
						&& tableClassName.indexOf("CertificateFileCache") == -1) {
					table = new CertificateFileCache();
					application.setAttribute(version, table);
				}
			}
			// Expired entries are purged on every construction, so the expiry is enforced only
			// when requests arrive.
			certTable = table;
			removeCertTable();
		} catch (CertRelayException e) {
			throw e;
		} catch (Exception e) {
			throw new CertRelayException(e, 7, "["+remoteAddress+"]Cache \uc0dd\uc131 \uc911 \uc624\ub958");
		}
	}
	
	/**
	 * 제한시간을 넘긴 항목을 삭제한다
	 * 
	 */
	private void removeCertTable() throws CertRelayException{
		try {
			Enumeration keys = certTable.keys();
			
			while(keys.hasMoreElements()) {
				String key = (String)keys.nextElement();
				Object[] target = (Object[])certTable.get(key);
				// Skips keys whose entry is gone by the time it is read.
				if(target == null) continue;
				Long storedTime = (Long)target[IDX_TIME];
				
				long elapsedTime = System.currentTimeMillis()-storedTime.longValue();
				// Example: with removeTime 600000, an entry stored 700000 ms ago is removed; one
				// stored 600000 ms ago stays, because the test is strictly greater. A bad cast or
				// missing time becomes code 6.
				if(elapsedTime > removeTime) {
					certTable.remove(key);
				}
			}
		} catch (Exception e) {
			throw new CertRelayException(e, 6, "["+remoteAddress+"]Cache \uc0ad\uc81c \uc911 \uc624\ub958");
		}
	}
	
	/**
	 * Left-pads the decimal form of data with '0' up to size characters; a longer string comes
	 * back unchanged. Examples: (5, 42) gives "00042", (5, 123456) gives "123456", and (4, -7)
	 * gives "00-7", because the sign counts as a character.
	 */
	protected String toZeroPad(int size, int data){
		String intToStr = String.valueOf(data);
		int zeroPadSize = (size - intToStr.length());
		
		if (zeroPadSize<=0) return intToStr;
		
		byte[] zeroPadded = new byte[size];
		for(int i=0; i<zeroPadSize; i++) { zeroPadded[i] = 0x30; }
		byte[] srcBytes   = intToStr.getBytes();
		System.arraycopy(srcBytes, 0, zeroPadded, zeroPadSize, srcBytes.length);
		
		return new String(zeroPadded);
	}

	/**
	 * Returns "" for null or empty input, otherwise the trimmed value with HTML-special characters
	 * turned into entities and CR/LF removed.
	 */
	protected String replaceXssChar(String sInvalid){

		String sValid = "";

		if(sInvalid == null || sInvalid.equals(""))
		 return sValid;

		// trim
		sValid = sInvalid.trim();

		// '&' is replaced first, so the '&' inside the entities added below is not escaped a
		// second time.
		sValid = sValid.replaceAll("&","&amp;");
		sValid = sValid.replaceAll("<","&lt;");
		sValid = sValid.replaceAll(">","&gt;");
		sValid = sValid.replaceAll("\"","&quot;");
		sValid = sValid.replaceAll("'","&#039;");
		// Removes line breaks left inside the value after the trim; for example "x\ny" becomes
		// "xy".
		sValid = sValid.replaceAll("\\n","");
		sValid = sValid.replaceAll("\\r","");

		return sValid;
	}

	/**
	 * Does the same escaping as replaceXssChar, then also drops '=' and ':'; for example "a=b:c"
	 * becomes "abc".
	 */
	protected String replaceHeaderChar(String sInvalid){

		String sValid = "";
		sValid = replaceXssChar(sInvalid);
		
		sValid = sValid.replaceAll("=","");
		sValid = sValid.replaceAll(":","");
		return sValid;
	}
	
	/**
	 * <p>전달된 InputStream을 ByteArray로 반환하는 메서드</p>
	 * 
	 * @param input	변경시킬 인풋스트림
	 */
	protected byte[] toByteArray( InputStream input ) throws CertRelayException{		
		
		// Reads the stream to its end in 2048-byte chunks and returns every byte read. The input
		// stream is left open for the caller to close.
		ByteArrayOutputStream bos = null;

		try {
			bos = new ByteArrayOutputStream(); 

			byte[] buffer = new byte[2048];

			int n = 0;

			while ( -1 != ( n = input.read(buffer ) ) )
			{
				bos.write( buffer, 0, n );
			}

			return bos.toByteArray();

		} catch (Exception e) {
			throw new CertRelayException(e, 5, "["+remoteAddress+"]ByteArray \ubcc0\ud658 \uc911 \uc624\ub958");
		} finally {
			if( bos != null ) {
				try{
					bos.close();
				}catch(Exception e) {
				}
			}
		}
	}
	
	/**
	 * @param key
	 * @param val
	 * @throws IOException
	 * @throws CertRelayException
	 */
	public void setParameter(String key, String val) throws IOException, CertRelayException{
		
		// Decrypts only when the use_encrypt setting, encRequest and a non-null value all hold.
		// The steps undo encrypt's output in reverse: optional URL decode, optional Base64 decode,
		// then decryption.
		if(svrInfo.getBoolean(USE_ENCRYPT) && encRequest && val != null){
			if(svrInfo.getBoolean("use_url_decode")){
				val = URLDecoder.decode(val);
			}
			byte[] tmp = val.getBytes();
			if(svrInfo.getBoolean("use_base64_decode")){
				tmp = Base64Util.decode(tmp);
			}
			// Both branches escape the result, and replaceXssChar turns null into "", so a null
			// val reaches param as the empty string.
			param.setString(key, replaceXssChar(new String(iniSafeNet.decrypt(tmp))));
		}else{
			param.setString(key, replaceXssChar(val));
		}
		
	}
	
	/**
	 * @param key
	 * @param val
	 * @throws IOException
	 * @throws CertRelayException
	 */
	public void setEmptyToNullParameter(String key, String val)throws IOException, CertRelayException{
		// Empty strings become null first, but setParameter then stores that null as "" through
		// replaceXssChar.
		setParameter(key, StringUtil.emptyToNull(val));
	}
	
	/**
	 * <p>Request parameter가 암호화되어 있는지 여부를 설정하는 메서드 (use_encrypt == true 일 때 setParameter에서 복호화)</p>
	 * 
	 * @param mode	"true" / "false" 문자열 값
	 */
	public void setEncryptRequest(String mode){
		// Any value other than "true", ignoring case, including null, turns decryption off.
		this.encRequest = "true".equalsIgnoreCase(mode);
		
	}
	
	/**
	 *  param에 담긴데이타 String형태로 출력 
	 */
	public String toString(){
		return this.param.toString();
	}
	
	/**
	 * <p>전달된 String을 암호화하여 반환하는 메서드</p>
	 * 
	 * @param val	암호화대상 문자열
	 * @return	암호화된 String( iniSafeNet.encrypt(val.getBytes()) + Base64 + URLEncode )
	 * @throws IOException
	 * @throws CertRelayException
	 */
	protected String encrypt(String val) throws IOException, CertRelayException{
		
		// Returns "" for a value StringUtil.isNull reports as absent. Otherwise it encrypts the
		// default-charset bytes, Base64-encodes the result, then URL-encodes it; any failure
		// becomes code 4.
		byte[] encVal 	= null;
		String tmp 		= "";
		
		try{
			if(!StringUtil.isNull(val)){
				encVal 	= iniSafeNet.encrypt(val.getBytes());
				tmp 	= new String(Base64Util.encode(encVal, true));
				tmp 	= URLEncoder.encode(tmp);
			}
		}catch(Exception e){
			throw new CertRelayException(e, 4, "["+remoteAddress+"]\uc554\ud638\ud654 \uc911 \uc624\ub958");
		}
		
		return tmp;
	}
	
	/**
	 * <p>저장된 param을 암호화된 Query String으로 반환하는 메서드</p>
	 * @return	암호화된 Query String
	 * @throws CertRelayException
	 */
	protected String getEncryptQueryString() throws CertRelayException{
		StringBuffer buf = new StringBuffer();
		try {
			
			
			// Builds "key=value&" for each param entry in keySet order, leaving a trailing '&';
			// for example one entry a gives "a=<encrypted a>&". A failure becomes code 3.
			Iterator iterator = param.getData().keySet().iterator();
			
			while(iterator.hasNext()) {
				String key 	= (String)iterator.next();
				String val 	= (String)param.getData().get(key);
				
				buf.append(key).append("=").append(encrypt(val)).append("&");
			}
			
			logger.debug("["+remoteAddress+"]EncryptQuery : "+buf.toString());
			
		} catch (Exception e) {
			throw new CertRelayException(e, 3, "["+remoteAddress+"]Parameter\uc5d0 \ub300\ud55c EncryptQueryString \uc0dd\uc131 \uc911 \uc624\ub958");
		}
		return buf.toString();
	}
	
	/**
	 * <p>저장된 param을 Query String 형태로 반환하는 메서드</p>
	 * @return	Query String
	 * @throws CertRelayException
	 */
	protected String getQueryString() throws CertRelayException{
		
		StringBuffer buf = new StringBuffer();
		
		try {
			
			
			Iterator iterator = param.getData().keySet().iterator();
			
			while(iterator.hasNext()) {
				String key 	= (String)iterator.next();
				String val 	= (String)param.getData().get(key);
				
				// Example: {id:"a b"} gives "id=a+b&", because URLEncoder writes a space as '+'. A
				// null value makes URLEncoder.encode throw, which is reported with code 2.
				buf.append(key).append("=").append(URLEncoder.encode(val)).append("&");
			}
			
			logger.debug("["+remoteAddress+"]NormalQuery : "+buf.toString());
			
		} catch (Exception e) {
			throw new CertRelayException(e, 2, "["+remoteAddress+"]Parameter\uc5d0 \ub300\ud55c QueryString \uc0dd\uc131 \uc911 \uc624\ub958");
		}
		
		return buf.toString();
	}
	
	/**
	 * Returns 0 when at most one server is configured or the lookup throws; otherwise it returns
	 * the integer setting named by svrIdxKeyWord.
	 */
	protected int getThisServerIndex(String svrIdxKeyWord){
		int serverIdx = 0;
		
		try{
			int tmpSize = svrInfo.getServerSize();
		
			/***************************
			 * Server 처리 담당자   *
			 * Server 구분자를 획득    *
			 ***************************/
			if(tmpSize > 1){
				serverIdx = svrInfo.getInteger(svrIdxKeyWord);
			}
		}catch(Exception e){
			serverIdx = 0;
		}
		
		return serverIdx;
	}
	
}
