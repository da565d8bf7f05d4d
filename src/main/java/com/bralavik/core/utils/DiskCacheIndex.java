/*
 * Keeps, per cache directory, a properties index that maps each cached file name to a lifetime in
 * seconds, and judges freshness by comparing that lifetime with the file's last-modified time.
 * Instances obtained through getCacheIndex are shared through a static table keyed by absolute
 * directory path. Construction loads the index from disk, then prunes expired or unindexed files
 * and entries whose file is gone. After that, put, exists and clearAll keep the in-memory
 * properties and the index file in step, rewriting the whole file after each change.
 */
package com.bralavik.core.utils;

import android.content.Context;

import com.bralavik.core.utilType.ABBase;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class DiskCacheIndex extends ABBase{
	private static final String DEFAULT_CACHE_FOLDER_NAME = "abDiskCache";
	/**
	 * Registry of shared indexes keyed by absolute cache directory; nothing here removes entries,
	 * so an index lives as long as the class.
	 */
	private static Hashtable<String, DiskCacheIndex> mCacheIndexes = new Hashtable<String, DiskCacheIndex>();
	private static final String CACHE_INDEX_FILE_NAME = "cacheIndex.db";
	private String mCacheIndexDir;
	/**
	 * Keys are file names relative to mCacheIndexDir; values are lifetimes in seconds as decimal
	 * strings, e.g. "page.html" -> "3600".
	 */
	private Properties mCacheEntries;
	
	public DiskCacheIndex(String cacheIndexDir){
		this.mCacheIndexDir = cacheIndexDir;
		// The index must be loaded before removeExpired runs, because pruning reads mCacheEntries.
		mCacheEntries = loadIndexFromDisk();
		removeExpired();
	}
	
	public DiskCacheIndex(Context context, ABFileUtils.FileStorage storageType){
		this(ABFileUtils.getAbsoluteFile(context, DEFAULT_CACHE_FOLDER_NAME, storageType));
	}
	
	/**
	 * Class-level locking stops two threads asking for the same directory from each building and
	 * registering their own instance; the disk load and pruning run inside this lock.
	 */
	public static synchronized DiskCacheIndex getCacheIndex(String absCacheDir){
		DiskCacheIndex diskCache = null;
		if (mCacheIndexes.containsKey(absCacheDir)){
			diskCache = mCacheIndexes.get(absCacheDir);
		}else{
			diskCache = new DiskCacheIndex(absCacheDir);
			mCacheIndexes.put(absCacheDir, diskCache);
		}
		return diskCache;
	}
	
	public static DiskCacheIndex getCacheIndex(Context context, ABFileUtils.FileStorage storageType){
		return DiskCacheIndex.getCacheIndex(ABFileUtils.getAbsoluteFile(context, DEFAULT_CACHE_FOLDER_NAME, storageType));
	}
	
	/**
	 * @param subFolderName sub folder below the default cache folder
	 */
	public static DiskCacheIndex getCacheIndex(Context context, ABFileUtils.FileStorage storageType, String subFolderName){
		// The sub folder is joined under the default folder before resolving storage, so each sub
		// folder gets its own index file and registry entry.
		String subFolder = ABFileUtils.getAbsoluteFile(DEFAULT_CACHE_FOLDER_NAME, subFolderName);
		return DiskCacheIndex.getCacheIndex(ABFileUtils.getAbsoluteFile(context, subFolder, storageType));
	}
	
	/**
	 * Only the lifetime is stored; the clock starts from the file's last-modified time, not from
	 * this call. Every call rewrites the whole index file.
	 */
	public synchronized void put(String filename, int timeoutinSec){
		mCacheEntries.setProperty(filename, "" + timeoutinSec);
		saveIndexToDisk();
	}
	
	public synchronized void deleteFileIfExpired(String filename){
		// Used only for the side effect of exists: an indexed, expired file is deleted and its
		// entry dropped; the result is discarded.
		this.exists(filename);
	}
	
	/**
	 * True only if the name is indexed with an integer lifetime and the file exists and is younger
	 * than it. Example: lifetime "60", file modified 59,000 ms ago gives 59000 < 60000, true; at
	 * 60,000 ms the file is deleted. Unindexed names return false without touching disk; an
	 * indexed name whose file is missing returns false and keeps its entry.
	 */
	public synchronized boolean exists(String filename){
		boolean exists = false;
		String timeout = mCacheEntries.getProperty(filename);
		if (timeout == null || !Utils.isInteger(timeout)){
			return exists;
		}
		String absFileName =  ABFileUtils.getAbsoluteFile(mCacheIndexDir, filename);
		int timeoutSec = Utils.getInteger(timeout);
		File file = new File(absFileName);
		if (file.exists()){
			long lastModified = file.lastModified();
			Date now = new Date();
			long nowTimestamp = now.getTime();
			// The 1000L literal makes the multiplication long, so large second counts do not
			// overflow int.
			if (nowTimestamp - lastModified < timeoutSec*1000L){
				exists = true;
			}else{
				file.delete();
				mCacheEntries.remove(filename);
				saveIndexToDisk();
			}
		}
		return exists;
	}
	
	/**
	 * Deletes every regular file in the directory except the index, dropping matching entries;
	 * subdirectories stay, and entries whose file is already absent stay in the index.
	 */
	public synchronized void clearAll() {
		File dir = new File(mCacheIndexDir);
		boolean change = false;
		logMsg("clearAll(), begin, checking cache directory:" + mCacheIndexDir);
		if (dir.exists() && dir.isDirectory()){
			logMsg("clearAll(), is valid cache dir:" + mCacheIndexDir);
			File[] files = dir.listFiles();
			for (File file : files){
				if (!".".equals(file.getName()) && !"..".equals(file.getName()) && !file.isDirectory() && !file.getName().equals(CACHE_INDEX_FILE_NAME)){
					logMsg("clearAll, going to delete " + file.getName() + " from disk");
					mCacheEntries.remove(file.getName());
					change = true;
					file.delete();
				}
			}
		}
		// The index file is rewritten only if at least one file was removed.
		if(change){
			saveIndexToDisk();
		}
	}
	
	/**
	 * Runs at construction. It deletes files that are expired, unindexed or indexed with a
	 * non-integer value, then drops entries whose file is missing. A file exactly at its lifetime
	 * survives here (>), while exists treats it as expired (<).
	 */
	private synchronized void removeExpired(){
		File dir = new File(mCacheIndexDir);
		long nowTimestamp = new Date().getTime();
		boolean change = false;
		logMsg("removeExpired() begin, checking cache directory:" + mCacheIndexDir);
		if (dir.exists() && dir.isDirectory()){
			logMsg("is valid cache dir:" + mCacheIndexDir);
			File[] files = dir.listFiles();
			for (File file : files){
				if (!".".equals(file.getName()) && !"..".equals(file.getName()) && !file.isDirectory() && !file.getName().equals(CACHE_INDEX_FILE_NAME)){
					//check if item found in config file
					String timeout = mCacheEntries.getProperty(file.getName());
					boolean deleteFile = false;
					if (timeout != null && Utils.isInteger(timeout)){
						int timeoutSec = Utils.getInteger(timeout);
						long lastModified = file.lastModified();
						if (nowTimestamp - lastModified > timeoutSec*1000L){
							logWarning("removeExpired().invalid cache file:" + file.getName() + ",going to remove it from cacheentries, lastModified="
									+ lastModified + ", now=" + nowTimestamp + ", expiresInSecInt*1000=" + timeoutSec*1000L);
							mCacheEntries.remove(file.getName());
							deleteFile = true;
							change = true;
						}
					//not found in index
					}else{
						// Unindexed files do not set change because no entry was removed here; a
						// non-integer entry is left for the second pass, which drops it once its
						// file is gone.
						deleteFile = true;
						logWarning("File Not found in index" + file.getName());
					}
					if (deleteFile){
						logMsg("invalid cache file:" + file.getName() + ",going to delete from disk");
						file.delete();
					}
				}
			}
		}
		//remove attributes which mapped to deleted,not found files
		Enumeration<?> e = mCacheEntries.propertyNames();
		// Also clears entries whose file vanished outside this class.
		while (e.hasMoreElements()) {
			String filename = (String) e.nextElement();
			if (!ABFileUtils.fileExists(getAbsCacheFileName(filename))){
				mCacheEntries.remove(filename);
				change = true;
			}
		}
		//only change in case of cleanup code executed, so no unnecessary saves
		if(change){
			saveIndexToDisk();
		}
	}
	
	/**
	 * Overwrites the whole index file; failures are only logged, so memory and disk can differ
	 * until the next successful save.
	 */
	private void saveIndexToDisk(){
		String indexFile = getCacheIndexFile();
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(indexFile);
			mCacheEntries.store(out, null);
		} catch (FileNotFoundException e) {
			logError("saveIndexToDisk while writting, FileNotFoundException:" + e.getMessage());
		} catch (IOException e) {
			logError("saveIndexToDisk while writting, IOException:" + e.getMessage());
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					logError("saveIndexToDisk while closing, IOException:" + e.getMessage());
				}
			}
		}
	}
	
	/**
	 * A missing index file yields empty properties. A read failure is logged, and whatever was
	 * loaded before it is returned.
	 */
	private Properties loadIndexFromDisk(){
		String indexFile = getCacheIndexFile();
		Properties props = new Properties();
		
		
		// The directory is created only when no index file exists, since an existing index file
		// implies its directory exists.
		if (ABFileUtils.fileExists(indexFile)){
			BufferedInputStream in = ABFileUtils.readFileContentsAsStream(indexFile);
			try {
				props.load(in);
				in.close();
			} catch (IOException e) {
				logError("loadIndexFromDisk while reading index file:" + indexFile + ", IOException:" + e.getMessage());
			}
		}else if (!ABFileUtils.fileExists(mCacheIndexDir)){
			ABFileUtils.createDirectory(mCacheIndexDir);
		}
		return props;
	}
	
	public String getAbsCacheFileName(String filename){
		return ABFileUtils.getAbsoluteFile(mCacheIndexDir, filename);
	}
	
	private String getCacheIndexFile(){
		return ABFileUtils.getAbsoluteFile(mCacheIndexDir, CACHE_INDEX_FILE_NAME);
	}
	
	final private static boolean DEBUG_LOGGING_ENABLED = false;
	@Override
	protected boolean isLoggingEnabled() {
		return DEBUG_LOGGING_ENABLED;
	}
	protected String getLogTag() {
		return "DiskCacheIndex";
	}
}
