package com.lordara.certrelay.transfer;

import com.lordara.certrelay.init.CertificateFileCacheManager;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/**
 * File형태로 등록하는 Certificate 중계 Class
 */
public class CertificateFileCache extends Hashtable{

	private final CertificateFileCacheManager certMgr = CertificateFileCacheManager.getInstance();
	
	/**
	 * 등록된 모든 파일을 삭제한다.
	 * 
	 */
	public void clear() {
		certMgr.removeAll();
	}

	/**
	 * 등록된 파일을 복사하지 않고 새 Cache 객체를 리턴한다.
	 * 
	 */
	public Object clone() {
		return new CertificateFileCache();
	}

	/**
	 * 사용시 지원하지 않음.
	 * 
	 * @param value
	 */
	public boolean contains(Object value) {
		throw new RuntimeException();
	}

	/**
	 * 인자로 들어오는 key값을 가진 file이 존재하는 지 확인한다. 
	 * 
	 * @param key 파일의 이름
	 * @return key값을 가진 파일이 존재하면 true, 존재하지 않으면 false
	 */
	public boolean containsKey(Object key) {
		return certMgr.containFile(key);
	}
	
	/**
	 * 사용시 지원하지 않음.
	 * 
	 * @param value
	 */
	public boolean containsValue(Object value) {
		throw new RuntimeException();
	}
	
	/**
	 * 저장된 파일을 Enumeration형태로 리턴한다.
	 * 
	 * @return 등록된 파일들의 Enumeration
	 */
	public Enumeration elements() {
		return certMgr.elements();
	}

	/**
	 * 사용시 지원하지 않음.
	 */
	public Set entrySet() {
		throw new RuntimeException();
	}

	/**
	 * Hashtable의 equals를 그대로 사용한다.
	 * 
	 * @param o
	 */
	public boolean equals(Object o) {
		return super.equals(o);
	}

	/**
	 * 등록된 파일을 리턴함. 
	 * 
	 * @param key 파일의 이름
	 * @return key값을 가진 파일
	 */
	public Object get(Object key) {
		return certMgr.getFile(key);
	}

	/**
	 * 파일들의 키값을 Enumeration형태로 리턴함. 
	 * 
	 * @return 파일들의 이름을 리턴
	 */
	public Enumeration keys() {
		return certMgr.elementsName();
	}

	/**
	 * 사용시 지원하지 않음.
	 */
	public Set keySet() {
		throw new RuntimeException();
	}

	/**
	 * 파일을 등록한다.
	 * 
	 * @param key 파일의 이름
	 * @param value 등록할 파일
	 */
	public Object put(Object key, Object value) {
		return certMgr.putFile(key, value);
	}

	/**
	 * 사용시 지원하지 않음.
	 * 
	 * @param t
	 */
	public void putAll(Map t) {
		throw new RuntimeException();
	}

	/**
	 * Hashtable의 rehash를 그대로 사용한다.
	 */
	protected void rehash() {
		super.rehash();
	}

	/**
	 * 등록된 파일을 삭제함.
	 * 
	 * @param key 파일의 이름
	 */
	public Object remove(Object key) {
		return certMgr.remove(key);
	}

	/**
	 * 등록된 파일의 갯수를 세어서 리턴한다.
	 * 
	 * @return 등록된 파일의 갯수
	 */
	public int size() {
		return certMgr.size();
	}

	/**
	 * 등록된 파일이 없는지 확인한다.
	 * 
	 * @return 등록된 파일이 없으면 true
	 */
	public boolean isEmpty() {
		return size() <= 0;
	}

	/**
	 * 사용시 지원하지 않음.
	 */
	public String toString() {
		return ".toString() not support";
	}

	/**
	 * 사용시 지원하지 않음.
	 */
	public Collection values() {
		throw new RuntimeException();
	}
}
