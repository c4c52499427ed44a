package com.lordara.core.data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the maker's parameter holder (not served by any registry). getString gives null
 * for a key that is absent or whose value is empty.
 */
public class IniSafeData {
	private final Map data = new LinkedHashMap();

	public void setString(String key, String value) {
		data.put(key, value);
	}

	public String getString(String key) {
		String value = (String)data.get(key);
		return value == null || value.length() == 0 ? null : value;
	}

	public Map getData() {
		return data;
	}

	public String toString() {
		return data.toString();
	}
}
