/*
 * Builds one com.lordara.iniplugin.IniPlugin object per caller, loaded by reflection, around the
 * servlet request, the response and the inisafe_web_path value from the CertRelayInfo properties.
 * It then forwards getParameter and isprint calls to that object. The constructor has to finish,
 * including the plugin's init call, before either forwarding method can work, since both invoke on
 * webObject. There is no shared instance: each caller constructs its own. Reflective failures
 * become CertRelayException with codes 22 to 27.
 */
package com.lordara.certrelay.plugin;

import com.lordara.certrelay.exception.CertRelayException;
import com.lordara.core.util.PropertiesManager;
import com.lordara.core.util.PropertiesRepository;
import com.lordara.inibase.logger.Logger;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IniSafeWebClassLoader {
	private static final Logger logger = Logger.getLogger(IniSafeWebClassLoader.class);
	private Class iniPlugin = null;
	private Object webObject = null;
	
	/**
	 * Static while webObject is per instance, so each construction overwrites the one value shared
	 * by all instances.
	 */
	private static String webPath = null;
	private static final PropertiesManager propMgr = PropertiesRepository.getPropertyRepository("CertRelayInfo");

	public IniSafeWebClassLoader(HttpServletRequest request, HttpServletResponse response) throws CertRelayException {
		try {
			iniPlugin = Class.forName("com.lordara.iniplugin.IniPlugin");
		} catch (ClassNotFoundException ce) {
			throw new CertRelayException(ce, 22, "com.lordara.iniplugin.IniPlugin is not found 오류");
		}
		
		Constructor con = null;
		try {
			con = iniPlugin.getConstructor(new Class[] {HttpServletRequest.class, HttpServletResponse.class, String.class});
		} catch (Exception ce) {
			throw new CertRelayException(ce, 23, "com.lordara.iniplugin.IniPlugin 생성 오류");
		}
		
		webPath = propMgr.getSingleProperty("inisafe_web_path");
		try {
			webObject = con.newInstance(new Object[] {request, response, webPath});
			// init runs inside this try, so a CertRelayException it throws is, if it is an
			// Exception subclass, caught here and rewrapped with code 24.
			init();
		} catch (Exception ie) {
			throw new CertRelayException(ie, 24, "com.lordara.iniplugin.IniPlugin Instance 생성 오류");
		}	
	}
	
	private void init() throws CertRelayException {
		Method initMethod = null;
		
		try {
			initMethod = iniPlugin.getMethod("init");
			initMethod.invoke(webObject);
		} catch (SecurityException e) {
			e.printStackTrace();
			logger.error(e);
		}catch (Exception e) {
			throw new CertRelayException(e, 25, "com.lordara.iniplugin.IniPlugin init method 생성 오류");
		}
	}
	
	public String getParameter(String name) throws CertRelayException {
		Method method = null;
		String result = "";
		
		try {
			method = iniPlugin.getMethod("getParameter", new Class[] {String.class});
			// Returns whatever the plugin returns, null included; the "" default is never
			// returned, because any failure throws instead.
			result = (String)method.invoke(webObject, new Object[] {name});
		} catch (Exception e) {
			throw new CertRelayException(e, 26, "com.lordara.iniplugin.IniPlugin getParameter method 생성 오류");
		}
		
		return result;
	}
	
	public String isprint(String data, boolean b) throws CertRelayException {
		Method method = null;
		String result = "";
		
		try {
			// The lookup names the primitive boolean parameter, and reflection unboxes the Boolean
			// passed below to match it.
			method = iniPlugin.getMethod("isprint", new Class[] {String.class, boolean.class});
			result = (String)method.invoke(webObject, new Object[] {data, new Boolean(b)});
		} catch (Exception e) {
			throw new CertRelayException(e, 27, "com.lordara.iniplugin.IniPlugin isprint method 생성 오류");
		}
		
		return result;
	}
}
