/*
 * Wraps a com.lordara.inisafenet.KeyFixManager instance, loaded by reflection, behind one
 * process-wide object that offers byte-array encrypt and decrypt. The private constructor resolves
 * the class and finds its single-String constructor. It then builds the instance with the
 * inisafe_net_path value from the CertRelayInfo properties. getInstance creates this object on
 * first use and returns the same one afterwards, and every reflective failure surfaces as a
 * CertRelayException whose code, 17 to 21, tells which step failed.
 */
package com.lordara.certrelay.plugin;

import com.lordara.certrelay.exception.CertRelayException;
import com.lordara.core.util.PropertiesManager;
import com.lordara.core.util.PropertiesRepository;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class IniSafeNetClassLoader {
	private Class keyFixManager = null;
	private Object netObject = null;
	
	/**
	 * Static, but written only by the constructor, which runs once per successful getInstance
	 * creation.
	 */
	private static String netPath = null;
	private static final PropertiesManager propMgr = PropertiesRepository.getPropertyRepository("CertRelayInfo");
	private static IniSafeNetClassLoader iniSafeNet = null;
	
	private IniSafeNetClassLoader() throws CertRelayException {
		try {
			keyFixManager = Class.forName("com.lordara.inisafenet.KeyFixManager");
		} catch (ClassNotFoundException cne) {
			throw new CertRelayException(cne, 17, "com.lordara.inisafenet.KeyFixManager is not found 오류");
		}
		
		Constructor con = null;
		try {
			con = keyFixManager.getConstructor(new Class[] {String.class});
		} catch (Exception ce) {
			throw new CertRelayException(ce, 18, "com.lordara.inisafenet.KeyFixManager 생성 오류");
		}
		
		netPath = propMgr.getSingleProperty("inisafe_net_path");
		try {
			netObject = con.newInstance(new Object[] {netPath});
		} catch (Exception ie) {
			throw new CertRelayException(ie, 19, "com.lordara.inisafenet.KeyFixManager Instance 생성 오류");
		}
	}
	
	/**
	 * The lock makes concurrent first calls build a single instance; if the constructor throws,
	 * the field stays null and the next call tries again.
	 */
	public static synchronized IniSafeNetClassLoader getInstance() throws CertRelayException {
		if (iniSafeNet == null)
			iniSafeNet = new IniSafeNetClassLoader();
		
		return iniSafeNet;
	}
	
	public byte[] encrypt(byte[] plainByte) throws CertRelayException {
		Method encryptMethod = null;
		byte[] encData = null;
		
		try {
			// The lookup is not cached, so a missing method and a failure inside encrypt both show
			// up here as code 20.
			encryptMethod = keyFixManager.getMethod("encrypt", new Class[] {byte[].class});
			encData = (byte[])encryptMethod.invoke(netObject, new Object[] {plainByte});
		} catch (Exception ee) {
			throw new CertRelayException(ee, 20, "INISAFE Net 암호화 중 오류");
		}
		
		return encData;
	}
	
	public byte[] decrypt(byte[] encByte) throws CertRelayException {
		Method decryptMethod = null;
		byte[] decData = null;
		
		try {
			decryptMethod = keyFixManager.getMethod("decrypt", new Class[] {byte[].class});
			decData = (byte[])decryptMethod.invoke(netObject, new Object[] {encByte});
		} catch (Exception ed) {
			throw new CertRelayException(ed, 21, "INISAFE Net 복호화 중 오류");
		}
		
		return decData;
	}
}
