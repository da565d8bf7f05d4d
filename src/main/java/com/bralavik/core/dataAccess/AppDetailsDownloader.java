/*
 * Fetches details for one or more app ids from the server and hands the parsed list of AppDetails
 * to an OnCompleteListener. startDownload checks connectivity and builds the request url with
 * getAppDetailsUrl. It then takes one of two paths: it downloads the JSON into a string and parses
 * it in an AsyncTask, or it downloads the JSON to a disk cache file and parses it in the
 * downloader's completion callback. Both paths go through parseAppDetailsJson. The listener
 * receives null when there is no connection or the download fails. It receives a list, possibly
 * empty, when the download succeeded but the content was missing or held no usable items.
 */
package com.bralavik.core.dataAccess;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.bralavik.core.type.AppDetails;
import com.bralavik.core.utilType.ABBase;
import com.bralavik.core.utilType.AppConfigurationBase;
import com.bralavik.core.utils.ABFileDownloader;
import com.bralavik.core.utils.ABFileUtils;
import com.bralavik.core.utils.Utils;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppDetailsDownloader extends ABBase {
	private static final boolean DEBUG_LOGGING_ENABLED = true;
    private final Context mContext;
    /**
     * The app ids are joined, in array order, into the app_article_id parameter of the request
     * url.
     */
    private int[] mAppId;
    private final OnCompleteListener mOnCompleteListener;
    private AppConfigurationBase mCallingAppConfig;
	private String mDiscCacheFile;
	/**
	 * Chooses between the in-memory download path and the disk cache path. The four-argument
	 * constructor turns it off and passes no cache file.
	 */
	private boolean mUseDiskCache;

    public AppDetailsDownloader(Context context, AppConfigurationBase callingAppConfig, int[] appId, OnCompleteListener onComplete){
        this(context, callingAppConfig, appId, false, null, onComplete);
    }
	
    public AppDetailsDownloader(Context context, AppConfigurationBase callingAppConfig, int[] appId, boolean useDiskCache, String diskCacheFile, OnCompleteListener onComplete){
        this.mContext = context;
        this.mCallingAppConfig = callingAppConfig;
        this.mAppId = appId;
        this.mOnCompleteListener = onComplete;
        this.mUseDiskCache = useDiskCache;
        this.mDiscCacheFile = diskCacheFile;
    }

    public void startDownload(){
        // Without a connection, the listener is called synchronously with null, before
        // startDownload returns.
        if(Utils.isConnected(mContext)){
            ABFileDownloader fileDownloader = ABFileDownloader.getFileDownloader();
            String url = getAppDetailsUrl();
            logMsg("Going to Download "  + url);

            if(!mUseDiskCache) {
                // Process the downloaded json data and return parsed appDetails
                fileDownloader.downloadToString(url, new ABFileDownloader.OnDownloadToStringCompleteListener() {
                    @Override
                    public void onComplete(final boolean success, final String result, final boolean cancelled, final Hashtable<String, String> headerValues) {
                        // Process result
                        AsyncTask<String, Integer, Boolean> processResult = new AsyncTask<String, Integer, Boolean>() {
                            // Stays null when the download failed, so the listener gets null in
                            // that case, as on the other failure paths.
                            private ArrayList<AppDetails> mAppDetails = null;

                            @Override
                            protected Boolean doInBackground(String... params) {
                                if (success) {
                                    logMsg("Start parsing appDetails");
                                    mAppDetails = new ArrayList<AppDetails>();
                                    // A successful download with no body yields an empty list, not
                                    // null.
                                    if (result != null) {
                                        mAppDetails = parseAppDetailsJson(result);
                                    } else {
                                        logError("[AppDetailsDownloader.downloadToString.doInBackground] there was a network connection problem while trying to retrieve latest app version");
                                    }
                                }
                                // The Boolean is passed to onPostExecute, which ignores it and
                                // reports mAppDetails instead.
                                return true;
                            }

                            @Override
                            protected void onPostExecute(Boolean success) {
                                super.onPostExecute(success);

                                mOnCompleteListener.onComplete(mAppDetails);
                            }
                        };
                        // From Honeycomb on, plain execute runs tasks one at a time on a shared
                        // serial executor. The thread pool lets this parse run alongside other
                        // tasks.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            processResult.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        else
                            processResult.execute();
                    }
                });
            }
            else{
                fileDownloader.downloadUsingDiskCache(url, mDiscCacheFile, new ABFileDownloader.OnDownloadToDiskCompleteListener() {
                    @Override
                    public void onComplete(final boolean success, final String diskCacheFile, final boolean cancelled) {
                        // Process the downloaded json data and return parsed appDetails
                        if(success) {
                            logMsg("onComplete.success");
                            ArrayList<AppDetails> appDetails = new ArrayList<AppDetails>();
                            // The file named in the callback is read back, so the parse sees
                            // exactly what the downloader stored on disk.
                            String jsContent = ABFileUtils.readFileContents(diskCacheFile);
                            if (jsContent != null) {
                                logMsg("onComplete b4 parsing");
                                appDetails = parseAppDetailsJson(jsContent);
                                logMsg("onComplete after parsing");
                            } else {
                                logError("[AppDetailsDownloader.doInBackground] there was a network connection problem while trying to retrieve latest app version");
                            }
                            mOnCompleteListener.onComplete(appDetails);
                        }
                        else{
                            // Failed and cancelled downloads are both reported as null.
                            mOnCompleteListener.onComplete(null);
                        }
                    }
                });
            }
        }
        else{
            mOnCompleteListener.onComplete(null);
            logMsg("[AppDetailsDownloader.doInBackground] Not connected to internet");
        }
    }

    /**
     * Expects an object of the form {"errorMsg": ..., "result": {"data": [ {...}, ... ]}}. Invalid
     * JSON, a non-empty errorMsg, or a missing result or data each give an empty list rather than
     * null, and each case is logged except a missing result.
     */
    private ArrayList<AppDetails> parseAppDetailsJson(String appDetailsJson){

        ArrayList<AppDetails> appDetails = new ArrayList<AppDetails>();

        if(appDetailsJson != null && !appDetailsJson.equals("")){
            JSONObject jAppDetails = null;

            try {
                jAppDetails = new JSONObject(appDetailsJson);
            } catch (JSONException ex) {
                logError("[parseAppDetailsJson]. An exception occurred while decoding json exception: " + ex.getMessage() + ". JSON= " + appDetailsJson);
            }

            if(jAppDetails != null){
                String errorMsg = Utils.getJsonStringVal(jAppDetails, "errorMsg");
                if(errorMsg != null && !errorMsg.isEmpty()){
                    logError("[parseAppDetailsJson]. Error from server while retrieving getAppDetails: " + errorMsg);
                }
                else {
                    JSONObject result = Utils.getJsonObjectVal(jAppDetails, "result");
                    if (result != null) {
                        JSONArray data = Utils.getJsonArrayVal(result, "data");
                        if (data != null) {
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject dataItem = null;
                                try {
                                    // An entry that is not a JSON object is skipped, and the rest
                                    // of the array is still parsed.
                                    dataItem = data.getJSONObject(i);
                                } catch (JSONException ex) {
                                }

                                if (dataItem != null) {
                                    appDetails.add(new AppDetails(dataItem));
                                }
                            }
                        } else
                            logError("[parseAppDetailsJson]. result.data is empty");
                    }
                }
            }
        }
        else
            logError("[parseAppVerJson]. The string to parse is empty or null");

        return appDetails;
    }

    /** Builds the app details url for the requested app ids **/
    private String getAppDetailsUrl(){
        // For ids {12, 34}, the loop yields
        // "/device.cfm?cAction=GET_APP_DETAILS&app_article_id=12,34". That string is then passed
        // with the calling app's configuration to Utils.getBralaVikUrl, and its result is
        // returned.
        String url = "/device.cfm?cAction=GET_APP_DETAILS&app_article_id=";
        for(int i=0; i<mAppId.length; i++){
            if(i>0)
                url += ",";
            url += mAppId[i];
        }
        url = Utils.getBralaVikUrl(url, mCallingAppConfig);
        return url;
    }

    public interface OnCancelListener{
        public void onCancel();
    }

    public interface OnCompleteListener{
        public void onComplete(ArrayList<AppDetails> appDetails);
    }

    @Override
    protected String getLogTag() {
        return "AppDetailsDownloader";
    }

    /**
     * @return whether logging should be enabled in this particular class.
     */
    @Override
    protected boolean isLoggingEnabled() {
        return DEBUG_LOGGING_ENABLED;
    }
}
