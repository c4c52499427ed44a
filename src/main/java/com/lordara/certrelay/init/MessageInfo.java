/*
 * Reads message texts by key from the "message" list of the CertRelayInfo properties. Each
 * overload then replaces every occurrence of up to three @REPLACE_KEY_WORD_n@ placeholders with
 * the given values.
 */
package com.lordara.certrelay.init;

import com.lordara.core.util.PropertiesManager;
import com.lordara.core.util.PropertiesRepository;

public class MessageInfo {
	public static final String MESSAGE = "message";
	protected static final PropertiesManager propMgr = PropertiesRepository.getPropertyRepository("CertRelayInfo");

	private final String REPLACE_KEY_WORD_1 = "@REPLACE_KEY_WORD_1@";
	private final String REPLACE_KEY_WORD_2 = "@REPLACE_KEY_WORD_2@";
	private final String REPLACE_KEY_WORD_3 = "@REPLACE_KEY_WORD_3@";
	
	public String getMessage(String key) {
		return propMgr.getListProperty(MESSAGE, key);
	}
	
	/**
	 * The values are put in as they are, so a "$" or "\" in them stays literal.
	 */
	public String getMessage(String key, String replace){
		// A null replace is inserted as the text "null".
		return propMgr.getListProperty(MESSAGE, key).replace(REPLACE_KEY_WORD_1, String.valueOf(replace));
	}
	
	/**
	 * Here the values do not go through String.valueOf, so a null replacement throws
	 * NullPointerException.
	 */
	public String getMessage(String key, String replace1, String replace2){
		return propMgr.getListProperty(MESSAGE, key).replace(REPLACE_KEY_WORD_1, replace1).replace(REPLACE_KEY_WORD_2, replace2);
	}
	
	public String getMessage(String key, String replace1, String replace2, String replace3){
		return propMgr.getListProperty(MESSAGE, key).replace(REPLACE_KEY_WORD_1, replace1).replace(REPLACE_KEY_WORD_2, replace2).replace(REPLACE_KEY_WORD_3, replace3);
	}
}
