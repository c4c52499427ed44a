/*
 * Names the single-value property keys of the relay configuration and reads them from the
 * CertRelayInfo properties. Relay servers come from the cert_relay_url list. Each entry holds an
 * access URL and an optional bypass URL separated by "|", and is chosen by its position in the
 * sorted key list.
 */
package com.lordara.certrelay.init;

import com.lordara.core.util.PropertiesManager;
import com.lordara.core.util.PropertiesRepository;

public class ServerInfo{
	protected static final PropertiesManager propMgr = PropertiesRepository.getPropertyRepository("CertRelayInfo");
	public static final String CERT_RELAY_URL = "cert_relay_url";
	public static final String USE_SECURE_RANDOM = "use_secure_random";
	public static final String CACHE_REMOVE_TIME = "cache_remove_time";
	public static final String FILE_TABLE_STORE_PATH = "file_table_store_path";
	public static final String VERSION = "version";
	public static final String USE_ENCRYPT = "use_encrypt";
	public static final String USE_URL_DECODE = "use_url_decode";
	public static final String USE_BASE64_DECODE = "use_base64_decode";
	public static final String USE_MULTI_VERSION = "use_multi_version";
	public static final String ACCESS_URL_V11 = "access_url_v11";
	public static final String ACCESS_URL_V12 = "access_url_v12";
	public static final String BYPASS_URL_V11 = "bypass_url_v11";
	public static final String BYPASS_URL_V12 = "bypass_url_v12";

	/**
	 * index counts over the sorted key list, so it runs from 0 to getServerSize()-1; the key found
	 * there is then looked up in the same list.
	 */
	private String getServerUrl(int index){
		String key = (String)propMgr.getSortListProperties(CERT_RELAY_URL)[index];
		return propMgr.getListProperty(CERT_RELAY_URL, key);
	}

	public String getAccessServerUrl(int index) {
		String tmp = getServerUrl(index);
		String[] url = tmp.split("[|]");
		return url[0];
	}

	/**
	 * For "a|b" this returns "b". With no "|", or with nothing after it, split leaves one part, so
	 * the access URL is reused.
	 */
	public String getByPassServerUrl(int index){
		String tmp = getServerUrl(index);
		String[] url = tmp.split("[|]");
		if(url.length > 1)
			return url[1];
		else
			return url[0];
	}

	/**
	 * Any version other than 11 reads the v12 key.
	 */
	public String getMultiAccessServerUrl(int version){
		if(version == 11)
			return getString(ACCESS_URL_V11);
		else
			return getString(ACCESS_URL_V12);
	}

	public String getMultiByPassServerUrl(int version){
		if(version == 11)
			return getString(BYPASS_URL_V11);
		else
			return getString(BYPASS_URL_V12);
	}

	public int getServerSize(){
		try{
			return propMgr.getListProperties(CERT_RELAY_URL).size();
		}catch(Exception ex){
			return 0;
		}
	}

	/**
	 * Returns -1 when the key is missing or not an integer.
	 */
	public int getInteger(String key){
		try{
			return Integer.parseInt(propMgr.getSingleProperty(key));
		}catch(Exception ex){
			return -1;
		}
	}

	/**
	 * Only "true", in any letter case, counts as true, so a missing key gives false.
	 */
	public boolean getBoolean(String key){
		return "true".equalsIgnoreCase(propMgr.getSingleProperty(key));
	}

	public String getString(String key){
		return propMgr.getSingleProperty(key);
	}
}
