package com.lordara.core.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the maker's settings registry (not served by any registry): one shared
 * PropertiesManager per name, handed out before and after it is loaded.
 */
public class PropertiesRepository {
	private static final Map repository = new HashMap();

	public static synchronized PropertiesManager getPropertyRepository(String name) {
		PropertiesManager mgr = (PropertiesManager)repository.get(name);
		if (mgr == null) {
			mgr = new PropertiesManager();
			repository.put(name, mgr);
		}
		return mgr;
	}
}
