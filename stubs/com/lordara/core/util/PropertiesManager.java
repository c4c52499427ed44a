/*
 * Reads a properties file on load() into trimmed single values and per-keyword lists, replacing
 * both maps together; the path, charset and keywords must be set before load, and lookups find
 * nothing until it runs.
 */
package com.lordara.core.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Stand-in for the maker's settings file reader (not served by any registry). A key "K.sub" whose
 * K is a list keyword goes into list K under "sub"; every other key is a single value.
 */
public class PropertiesManager {
	private String filePath;
	private String charSet = "UTF-8";
	private String[] listKeyWords = new String[0];
	private Map single = new HashMap();
	private Map lists = new HashMap();

	public void setPropertyFilePath(String path) { this.filePath = path; }
	public void setPropertyCharSet(String charSet) { this.charSet = charSet; }
	public void setListAttributesKeyWord(String[] keyWords) { this.listKeyWords = keyWords; }

	public synchronized void load() {
		Properties props = new Properties();
		try (Reader in = new InputStreamReader(new FileInputStream(filePath), charSet)) {
			props.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException("settings file " + filePath, e);
		}
		Map newSingle = new HashMap();
		Map newLists = new HashMap();
		for (Iterator it = props.stringPropertyNames().iterator(); it.hasNext();) {
			String key = (String)it.next();
			int dot = key.indexOf('.');
			String list = dot < 0 ? null : key.substring(0, dot);
			if (list != null && Arrays.asList(listKeyWords).contains(list)) {
				Map entries = (Map)newLists.get(list);
				if (entries == null) newLists.put(list, entries = new HashMap());
				entries.put(key.substring(dot + 1), props.getProperty(key).trim());
			} else {
				newSingle.put(key, props.getProperty(key).trim());
			}
		}
		single = newSingle;
		lists = newLists;
		System.out.println("Settings loaded from " + filePath + " : " + new TreeMap(single));
	}

	public String getSingleProperty(String key) {
		return (String)single.get(key);
	}

	public Map getListProperties(String list) {
		return (Map)lists.get(list);
	}

	public String getListProperty(String list, String key) {
		Map entries = getListProperties(list);
		return entries == null ? null : (String)entries.get(key);
	}

	public Object[] getSortListProperties(String list) {
		Map entries = getListProperties(list);
		return entries == null ? new Object[0] : new TreeMap(entries).keySet().toArray();
	}
}
