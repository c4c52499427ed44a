/*
 * Servlet context listener that, at startup, takes the properties path from the first non-empty of
 * three init parameters, checked in the order v10, v11, v12. It loads that file into the
 * CertRelayInfo properties with the chosen charset and records an optional response charset. It
 * then sets up the certificate file cache from the loaded store path, version and remove time.
 * Nothing is done on shutdown.
 */
package com.lordara.certrelay.init;

import com.lordara.core.exception.IniSafeException;
import com.lordara.core.util.PropertiesManager;
import com.lordara.core.util.PropertiesRepository;
import com.lordara.core.util.StringUtil;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class InitializeServlet implements ServletContextListener {
	private static final String ProductName = "INISAFE Certificate Relay";
	private static String ProductVersion = "1.0.8";
	private static String BuildDate = "2018.10.02";

	private final String CERT_RELAY_V10 = "cert_relay_v10";
	private final String CERT_RELAY_V11 = "cert_relay_v11";
	private final String CERT_RELAY_V12 = "cert_relay_v12";

	/**
	 * response charset 지정 (미지정 시 null)
	 */
	public static String responseCharSet = null;
	
	@Override
	public void contextDestroyed(ServletContextEvent arg0) {
	}

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		System.out.println("# InitializeServlet contextInitialized");
		ServletContext context = sce.getServletContext();
		String pathV10 = context.getInitParameter(CERT_RELAY_V10);
		String pathV11 = context.getInitParameter(CERT_RELAY_V11);
		String pathV12 = context.getInitParameter(CERT_RELAY_V12);

		String finalPath = null;
		// Falls back to EUC-KR when the char_set init parameter is missing or empty; the value is
		// handed to setPropertyCharSet.
		String charSet = (StringUtil.isNullEmpty(context.getInitParameter("char_set")))? "EUC-KR" :context.getInitParameter("char_set");

		// Stays null unless response_char_set is given, and other code reads it through this
		// public static field.
		responseCharSet = (StringUtil.isNullEmpty(context.getInitParameter("response_char_set")))? null :context.getInitParameter("response_char_set");

		// When all three parameters are empty, finalPath stays null and is still passed to
		// setPropertyFilePath.
		if(!StringUtil.isNullEmpty(pathV10)){
			finalPath = pathV10;
			System.out.println("["+CERT_RELAY_V10+"] properties path=" + finalPath);
		}else if(!StringUtil.isNullEmpty(pathV11)){
			finalPath = pathV11;
			System.out.println("["+CERT_RELAY_V11+"] properties path=" + finalPath);
		}else if(!StringUtil.isNullEmpty(pathV12)){
			finalPath = pathV12;
			System.out.println("["+CERT_RELAY_V12+"] properties path=" + finalPath);
		}
		
		IniSafeException.initProductName(ProductName);
		IniSafeException.initProductShortName("ICR");
		IniSafeException.initProductVersion(ProductVersion);

		PropertiesManager propMgr = PropertiesRepository.getPropertyRepository("CertRelayInfo");
		propMgr.setPropertyFilePath(finalPath);
		propMgr.setPropertyCharSet(charSet);
		
		// Keys named here are loaded as lists, which MessageInfo and ServerInfo read through
		// getListProperty.
		String[] list ={"message", "cert_relay_url"};
		propMgr.setListAttributesKeyWord(list);
		propMgr.load();

		String storePath = propMgr.getSingleProperty(CertRelayServerInfoV10.FILE_TABLE_STORE_PATH);
		System.out.println(CertRelayServerInfoV10.FILE_TABLE_STORE_PATH+ " : "+ storePath);
		
		// Without a store path the cache singleton is not created here, and no sweep thread
		// starts.
		if(!StringUtil.isNullEmpty(storePath)){
			CertificateFileCacheManager certMgr = CertificateFileCacheManager.getInstance(storePath);
			String version = propMgr.getSingleProperty(CertRelayServerInfoV10.VERSION);
			System.out.println("Certificate Version : "+ version);
			// The version is appended to the extension, so the listing and sweep match only files
			// with that suffix; a missing version gives ".jcerObjsnull".
			certMgr.setFileExtension(version);
			
			String removeTime = propMgr.getSingleProperty(CertRelayServerInfoV10.CACHE_REMOVE_TIME);
			System.out.println("CertificateFileCache remove time : "+ removeTime);
			// Called last, because it starts the sweep thread and the extension must already be
			// set.
			certMgr.setRemoveTimeCertificate(removeTime);
		}
		
		
	}
}
