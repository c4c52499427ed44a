/*
 * Keeps serialized Java objects as files under one store directory, one file per key, named from
 * the key and an extension. A daemon thread deletes files whose last modification is older than
 * the remove time. InitializeServlet creates the singleton with a path, sets the extension from
 * the version, and then calls setRemoveTimeCertificate, which starts the sweep. containFile,
 * getFile and putFile first check that the file's canonical path lies under the store directory.
 * The no-argument getInstance returns the singleton that getInstance(String) already created.
 */
package com.lordara.certrelay.init;

import com.lordara.core.util.FileUtil;
import com.lordara.inibase.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;

public class CertificateFileCacheManager {
	/**
	 * Suffix that every cache file must end with; setFileExtension appends the version to it, so
	 * version "12" gives ".jcerObjs12".
	 */
	private String fileExt = ".jcerObjs";
	private String storePath = null;
	private static CertificateFileCacheManager instance;
	private CacheManager cacheMgr;
	private static final Logger logger = Logger.getLogger(CertificateFileCacheManager.class);
	
	/**
	 * 인증서가 만료될 시간 Default=10분
	 */
	private static long removeTime = 10*(1000 * 60);
	
	/**
	 * Matches on the suffix alone and reads fileExt on each call, so a later setFileExtension
	 * changes which files the sweep and the listings see.
	 */
	private FilenameFilter FILE_FILTER = new FilenameFilter(){
		@Override
		public boolean accept(File dir, String name) {
			if(name.endsWith(fileExt)){
        		return true;
        	}
			return false;
		}
	};
	
	/**
	 * Sweep loop that deletes stale files, sleeps for removeTime and repeats until interrupted; an
	 * interrupt during the sleep ends the loop through the catch.
	 */
	private class CacheManager extends Thread{
		public void run() {
			try{
				do{
					logger.info("Remove certificate file start ...");
					removeFile();
					logger.info("Remove certificate file end ...");
					
					Thread.sleep(removeTime);
				}while(!Thread.interrupted());
				
			}catch (InterruptedException e) {
				e.printStackTrace();
				logger.warn(e);
			}
		}
		
		/**
		 * Age is taken from lastModified, so a file rewritten by putFile gets a fresh lifetime.
		 * With removeTime 600000, a file last written 11 minutes ago is deleted and one written 9
		 * minutes ago is kept. A null listing, from a missing or unreadable directory, counts as
		 * zero files.
		 */
		private synchronized void removeFile(){
			long nowTime = System.currentTimeMillis();
			long modifiedTime;
			
			File[] certList = new File(storePath).listFiles(FILE_FILTER);
				
			int sz = certList == null ? 0 : certList.length;
			for(int i = 0; i < sz; i++){
				modifiedTime = certList[i].lastModified();
				if(nowTime - modifiedTime > removeTime){
					boolean rst = certList[i].delete();
					logger.info("Remove certificate file [" + i + "] : "+certList[i].getAbsolutePath()+" -> "+rst);
				}
			}
		}
	}
	
	private CertificateFileCacheManager(){
		
	}
	
	/**
	 * Strips one trailing separator, so "/data/cache/" becomes "/data/cache". getCacheFilePath
	 * adds the separator back. The thread is a daemon so it does not keep the JVM alive; it starts
	 * with setRemoveTimeCertificate, so that its first sleep already takes the configured time.
	 */
	private CertificateFileCacheManager(String storePath){
		if(storePath.endsWith("/") || storePath.endsWith("\\"))
			storePath = storePath.substring(0, storePath.length()-1);
		this.storePath = storePath;
		
		FileUtil.createDirectory(this.storePath);
		FileUtil.createDirectory(this.storePath, "copy_fail");
		
		cacheMgr = new CacheManager();
		cacheMgr.setDaemon(true);
		
	}
	

	/**
	 * Only the first call's path is used; later calls with a different path return the existing
	 * instance unchanged.
	 */
	public static synchronized CertificateFileCacheManager getInstance(String storePath){
		if(instance == null){
			instance = new CertificateFileCacheManager(storePath);
		}
		return instance;
	}
	
	public static synchronized CertificateFileCacheManager getInstance(){
		if(instance == null){
			instance = new CertificateFileCacheManager();
		}
		return instance;
	}
	
	/**
	 * Takes milliseconds. Null or unparsable input falls back to 600000 (10 minutes). The field is
	 * static, so the running sweep uses the new value after its current sleep. The first call
	 * starts the sweep.
	 */
	public void setRemoveTimeCertificate(String removeTime){
		try{
			CertificateFileCacheManager.removeTime = Long.parseLong(removeTime);
		}catch(Exception ex){
			CertificateFileCacheManager.removeTime = 10*(1000 * 60);
		}
		// Starting only while the thread is in state NEW avoids IllegalThreadStateException on
		// repeated calls. cacheMgr is null for the no-argument instance, so no thread starts
		// there.
		if(cacheMgr != null && cacheMgr.getState() == Thread.State.NEW)
			cacheMgr.start();
	}
	
	public void setFileExtension(String ext){
		this.fileExt = ".jcerObjs" + ext;
	}
	
	public String getFileExtension(){
		return this.fileExt;
	}
	
	/**
	 * A null listing makes length throw, and the catch turns that into -1.
	 */
	public int size(){
		try{
			File[] certList = new File(storePath).listFiles(FILE_FILTER);
			return certList.length;
		}catch(Exception ex){
			return -1;
		}
	}
	
	/**
	 * Builds storePath, separator, key.toString() and fileExt; key "abc" with extension
	 * ".jcerObjs12" maps to storePath/abc.jcerObjs12.
	 */
	private String getCacheFilePath(Object key){
		StringBuffer buf = new StringBuffer();
		buf.append(storePath);
		buf.append(File.separator);
		buf.append(key.toString());
		buf.append(fileExt);
		
		return buf.toString();
	}
	
	/**
	 * Compares canonical paths after adding a trailing separator, so "/data/cache2/x" does not
	 * pass as lying under "/data/cache". "../" segments in a key are resolved before the check. An
	 * empty storePath falls back to the root directory, and an IOException while resolving counts
	 * as outside.
	 */
	private boolean isInStorePath(File file){
		try{
			String base = String.valueOf(storePath);
			File baseDir = new File(base.length() == 0 ? File.separator : base);
			String basePath = baseDir.getCanonicalPath();
			if(!basePath.endsWith(File.separator))
				basePath = basePath + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		}catch(IOException ex){
			return false;
		}
	}
	
	public boolean containFile(Object key){
		try{
			File file = new File(getCacheFilePath(key));
			return isInStorePath(file) && file.isFile();
		}catch(Exception ex){
			return false;
		}
	}
	
	/**
	 * Deletes every file with the current extension regardless of its age; the result of each
	 * delete is not checked.
	 */
	public synchronized void removeAll(){
		File[] certList = new File(storePath).listFiles(FILE_FILTER);
		if(certList != null && certList.length > 0){
			for(int i = 0; i < certList.length; i++)
				certList[i].delete();
		}
	}

	/**
	 * Deletes only after getFile returned an object, so a missing, unreadable or out-of-directory
	 * file is left as it is and null is returned.
	 */
	public Object remove(Object key){
		Object obj = getFile(key);
		if(obj!=null){
			new File(getCacheFilePath(key)).delete();
			logger.debug("Remove cached file : " + key);
			return obj;
		}
		return null;
	}
	
	/**
	 * Returns null when the file is absent or outside the store. A read or deserialization error
	 * is logged and also yields null, and both streams are closed in the finally block.
	 */
	public Object getFile(Object key){
		File file = new File(getCacheFilePath(key));
		if(file != null && file.isFile() && isInStorePath(file)){
			ObjectInputStream ois = null;
			FileInputStream fis = null;
			Object obj = null;

			try{   
				fis = new FileInputStream(file);
			    ois = new ObjectInputStream(fis);
			    obj = ois.readObject();
			    
			}catch(Exception ex){
				ex.printStackTrace();
				logger.error("[File:" + file.getAbsolutePath() + "]", ex);
			}finally{
				if(ois != null) 
					try {ois.close();} catch (Exception ig) {}
				if(fis != null) 
					try {fis.close();} catch (Exception ig) {}
			}
			return obj;
		}
		return null;
	}
	
	/**
	 * Overwrites any existing file for the key and returns value in every case, so the result does
	 * not show whether the write happened; failures appear only in the log.
	 */
	public Object putFile(Object key, Object value) {
		File file = new File(getCacheFilePath(key));
		if(!isInStorePath(file)){
			logger.error("[File:" + file.getAbsolutePath() + "] is not in " + storePath);
			return value;
		}
		
		ObjectOutputStream oos = null;
		FileOutputStream fos = null;
		try{
			fos = new FileOutputStream(file);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(value);
			oos.flush();
			fos.flush();
		}catch(Exception ex){
			ex.printStackTrace();
			logger.error("[File:" + file.getAbsolutePath() + "]", ex);
		}finally{
			if(oos != null) 
				try {oos.close();} catch (Exception ig) {}
			if(fos != null) 
				try {fos.close();} catch (Exception ig) {}
		}
		return value;
	}
	
	/**
	 * Lists the matching files once, when called, and nextElement deserializes each file lazily. A
	 * file deleted by the sweep in between gives null after a logged error.
	 */
	public Enumeration elements() {
		final File[] certList = new File(storePath).listFiles(FILE_FILTER);
		
		return new Enumeration(){
			int count = 0;
			
			public boolean hasMoreElements() {
				if(certList != null && certList.length > count){
					return true;
				}
				return false;
			}

			public Object nextElement() {
				File file = certList[count];
				count++;
				
				ObjectInputStream ois = null;
				FileInputStream fis = null;
				Object obj = null;
	
				try{   
					fis = new FileInputStream(file);
				    ois = new ObjectInputStream(fis);
				    obj = ois.readObject();
				    
				}catch(Exception ex){
					ex.printStackTrace();
					logger.error("[File:" + file.getAbsolutePath() + "]", ex);
				}finally{
					if(ois != null) 
						try {ois.close();} catch (Exception ig) {}
					if(fis != null) 
						try {fis.close();} catch (Exception ig) {}
				}
				return obj;
			}
		};
	}
	
	public Enumeration elementsName() {
		final File[] certList = new File(storePath).listFiles(FILE_FILTER);
		
		return new Enumeration(){
			int count = 0;
			
			public boolean hasMoreElements() {
				if(certList != null && certList.length > count){
					return true;
				}
				return false;
			}

			public Object nextElement() {
				File file = certList[count];
				count++;
				
				String fileName = file.getName();
				// Cuts off the current fileExt length to recover the key, so "abc.jcerObjs12" with
				// ".jcerObjs12" becomes "abc".
				fileName = fileName.substring(0, fileName.length() - (fileExt.length()) );
				return fileName;
			}
		};
	}
	
}
