/*
 * Static helpers that resolve and create cache and database directories, and that name the WebView
 * app-cache file and the initialization URL. Each path helper picks the external cache when
 * external storage is writable and an internal location otherwise. It builds the path with
 * ABFileUtils.getAbsoluteFile, tries to create the directory, and logs the outcome. A failed
 * creation is only logged, since the directory may already exist, and the path is returned either
 * way. Debug messages go through Utils with this class's flag, which is off.
 */
package com.bralavik.core;

import android.content.Context;

import com.bralavik.core.utilType.AppConfigurationBase;
import com.bralavik.core.utils.ABFileUtils;
import com.bralavik.core.utils.Utils;

import java.io.File;

public class Global
{
	/**
	 * Passed as the enable flag to Utils.logMsg for every debug message in this class.
	 */
	private static final boolean DEBUG_LOGGING_ENABLED = false;
	
	/**
	 * Returns the directory where application files should be stored in the external memory,
	 * or null if external storage is not writable.
	 */
	public static String getExtAppCachePath(Context context)
	{
		// Stays null when external storage is not writable, unlike getDefaultAppCachePath, which
		// falls back to the internal cache.
		String appCachePath = null;
		if(ABFileUtils.isExtStorageWritable())
			appCachePath = ABFileUtils.getAbsoluteFile(context, "", ABFileUtils.FileStorage.EXT_CACHE);

		if(appCachePath != null) {
			if(ABFileUtils.createDirectory(appCachePath))
				logMsg("getExtAppCachePath. created successfully");
			else
				logMsg("getExtAppCachePath. directory creation failed, maybe already exists?");
		} else {
			logMsg("getExtAppCachePath. external storage not available, just return null");
		}
		return appCachePath;
	}

	public static String getDefaultAppCachePath(Context context)
	{
		String appCachePath="";

		// The internal fallback means neither branch leaves the path unset, unlike
		// getExtAppCachePath.
		if(ABFileUtils.isExtStorageWritable())
			appCachePath = ABFileUtils.getAbsoluteFile(context, appCachePath, ABFileUtils.FileStorage.EXT_CACHE);
		else
			appCachePath = ABFileUtils.getAbsoluteFile(context, appCachePath, ABFileUtils.FileStorage.CACHE);

		logMsg("getDefaultAppCachePath. Going to create:" + appCachePath);
		// A failure is only logged; the path is returned regardless.
		if(ABFileUtils.createDirectory(appCachePath))
			logMsg("getDefaultAppCachePath. created successfully");
		else
			logMsg("getDefaultAppCachePath. directory creation failed, maybe already exists?");

		return appCachePath;
	}

	public static String getWebViewAppCachePath(Context context, AppConfigurationBase appConfiguration)
	{
		// !! These files are used by android webkit the folder name can be anything
		// DO NOT CHANGE WITHOUT UPDATING THE CACHE
		String appCachePath = "";
		// A relative folder name; the storage root chosen below is prepended to it.
		appCachePath += "webViewAppCache";

		if(ABFileUtils.isExtStorageWritable())
			appCachePath = ABFileUtils.getAbsoluteFile(context, appCachePath, ABFileUtils.FileStorage.EXT_CACHE);
		else
			appCachePath = ABFileUtils.getAbsoluteFile(context, appCachePath, ABFileUtils.FileStorage.CACHE);

		logMsg("getWebViewAppCachePath. Going to create:" + appCachePath);
		if(ABFileUtils.createDirectory(appCachePath))
			logMsg("getWebViewAppCachePath. created successfully");
		else
			logMsg("getWebViewAppCachePath. directory creation failed, maybe already exists?");

		return appCachePath;
	}

	/**
	 * Returns the same fixed name for any context. InitializeWebViews joins it with
	 * getWebViewAppCachePath to locate the cache file it checks and deletes.
	 */
	public static String getWebViewAppCacheFileName(Context activity)
	{
		return "ApplicationCache.db";
	}
	
	public static String getWebViewDBPath(Context context, AppConfigurationBase appConfiguration)
	{
		// !! These files are used by android webkit the folder name can be anything
		// DO NOT CHANGE WITHOUT UPDATING THE CACHE
		String dbPath = "webview" + File.separator + "db";

		// The internal fallback here is DATA storage, not CACHE as in the app-cache path.
		if(ABFileUtils.isExtStorageWritable())
			dbPath = ABFileUtils.getAbsoluteFile(context, dbPath, ABFileUtils.FileStorage.EXT_CACHE);
		else
			dbPath = ABFileUtils.getAbsoluteFile(context, dbPath, ABFileUtils.FileStorage.DATA);

		logMsg("getWebViewDBPath. Going to create:" + dbPath);
		if(ABFileUtils.createDirectory(dbPath))
			logMsg("getWebViewDBPath. created successfully");
		else
			logMsg("getWebViewDBPath. directory creation failed, maybe already exists?");

		return dbPath;
	}



	/**
	 * Built by Utils.getBralaVikUrl from the path /android_empty.cfm and the configuration;
	 * InitializeWebViews loads it in a temporary WebView.
	 */
	public static String getWebViewInitializationUrl(AppConfigurationBase appConfiguration)
	{
		return Utils.getBralaVikUrl("/android_empty.cfm", appConfiguration);
	}
	
	private static String getLogTag() 
	{
		return "Global";
	}

	private static void logMsg(String msg) 
	{
		Utils.logMsg(getLogTag(), msg, DEBUG_LOGGING_ENABLED);
	}

	private static void logError(String msg) 
	{
		Utils.logError(getLogTag(), msg);
	}

	@SuppressWarnings("unused")
	private static void logWarning(String msg) 
	{
		Utils.logWarning(getLogTag(), msg);
	}
}
