/*
 * Static helpers for the app: building server URLs, HTTP GET and stream reading, reading JSON
 * fields with fallback values, reading cursor columns, alert dialogs, notifications, preference
 * lists and screen or orientation queries. The only shared mutable state is static. Three logging
 * flags gate the log helpers. A cached answer remembers whether the maps class was found. A weak
 * per-cursor table of column indexes serves every cursor getter. The many dialog overloads fill in
 * defaults and all reach one builder method, and the notification overloads chain the same way.
 * Most JSON and parsing helpers swallow their exceptions and return null, zero or a caller-chosen
 * default.
 */
package com.bralavik.core.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.bralavik.core.R;
import com.bralavik.core.db.ABDBUtils;
import com.bralavik.core.utilType.ABColor;
import com.bralavik.core.utilType.ABParsedJsonResult;
import com.bralavik.core.utilType.AppConfigurationBase;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils
{
	/**
	 * Single logcat tag for every message; the calling class name goes into the message text
	 * instead.
	 */
	public final static String GLOBAL_LOG_TAG = "ANG";
	/**
	 * Compile-time master switch: while true, the debug and error setters copy the caller's value,
	 * and if false they force their flag off. The warning setter does not consult it.
	 */
	private static final boolean DEBUG_LOGGING_ENABLED = true;
	/**
	 * All three level flags start false, so nothing is logged until a setter turns that level on.
	 */
	private static boolean sDebugLoggingEnabled = false;
	private static boolean sWarningLoggingEnabled = false;
	private static boolean sErrorLoggingEnabled = false;
	/**
	 * Null means the class lookup in googleMapsLibraryAvailable has not run yet; after that it
	 * holds the cached answer.
	 */
	private static Boolean sGoogleMapsLibraryIsAvailable = null;
	/**
	 * Maps each cursor to its column-name-to-index table. Weak keys let an entry drop once its
	 * cursor is no longer referenced elsewhere, and the synchronized wrapper guards the map itself
	 * across threads.
	 */
	private static Map<Cursor, Hashtable<String, Integer>> sCachedCursorsForColumnIndex = Collections.synchronizedMap(new WeakHashMap<Cursor, Hashtable<String, Integer>>());


	public static void setDebugLoggingEnable(boolean debugLoggingEnabled)
	{
		if(Utils.DEBUG_LOGGING_ENABLED)
		{
			sDebugLoggingEnabled = debugLoggingEnabled;
		}
		else
		{
			sDebugLoggingEnabled = false;
		}
		
	}
	
	public static boolean isDebugLoggingEnabled()
	{
		return sDebugLoggingEnabled;
	}
	
	public static boolean isWarningLoggingEnabled()
    {
        return sWarningLoggingEnabled;
    }
	
	public static boolean isErrorLoggingEnabled()
    {
        return sErrorLoggingEnabled;
    }
	
	public static void setErrorLoggingEnable(boolean errorLoggingEnabled)
	{
		if(Utils.DEBUG_LOGGING_ENABLED)
		{
			sErrorLoggingEnabled = errorLoggingEnabled;
		}
		else
		{
			sErrorLoggingEnabled = false;
		}
	}
	
	/**
	 * Unlike the debug and error setters, this one is not gated by DEBUG_LOGGING_ENABLED.
	 */
	public static void setWarningLoggingEnable(boolean enabled)
    {
        sWarningLoggingEnabled = enabled;
    }
	
    /**
     * Null, "" and whitespace-only text all count as empty: "  " trims to "" and returns true,
     * while " a " returns false.
     */
    public static boolean isEmpty(String value) {
    	boolean isEmptyStr = true;//null or ""
    	if(value != null){
			if(!value.trim().equals("")){
				isEmptyStr = false;
			}
		}
    	return isEmptyStr;
    }
    
    /**
     * Null also returns false, since Integer.parseInt(null) throws NumberFormatException. Values
     * outside the int range, such as "3000000000", fail the same way.
     */
    public static boolean isInteger(String value) {
    	boolean isInteger = false;
    	try{
    		Integer.parseInt(value);
    		isInteger = true;
    	}catch(NumberFormatException ex){}
    	return isInteger;
    }
    
    /**
     * Accepts whatever Color.parseColor accepts, such as "#RRGGBB", "#AARRGGBB" or a color name it
     * knows; only IllegalArgumentException is caught.
     */
    public static boolean isColor(String value) {
        boolean isColor = false;
        try{
            Color.parseColor(value);
            isColor = true;
        }catch(IllegalArgumentException ex){}
        return isColor;
    }
    
    /**
     * Returns 0 both for "0" and for anything unparsable, such as "12a", so call isInteger first
     * when the two must be told apart; "-7" gives -7.
     */
    public static int getInteger(String value) 
    {
        int intValue = 0;
        try
        {
            intValue = Integer.parseInt(value);
        }
        catch(NumberFormatException ex)
        { 
            
        }
        return intValue;
    }
    
    /**
     * Same contract as getInteger but over the long range: "9000000000" gives 9000000000 and "abc"
     * gives 0.
     */
    public static long getLong(String value) 
    {
        long longValue = 0;
        try
        {
            longValue = Long.parseLong(value);
        }
        catch(NumberFormatException ex)
        { 
            
        }
        return longValue;
    }
    
    /**
     * The private shorthands below log under the "Utils" source name with class logging on, so
     * only the global flags decide whether they print.
     */
    private static void logMsg(String msg)
    {
        logMsg("Utils", msg, true);
    }
    
    /**
     * Prints only when both the global debug flag and the caller's per-class switch are on. A
     * blank sourceClass drops the prefix, so ("Net", "ok", true) logs "Net: ok" and ("", "ok",
     * true) logs "ok".
     */
    public static void logMsg(String sourceClass, String msg, boolean classLogginEnabled)
    {
    	
        if(sDebugLoggingEnabled && classLogginEnabled)
        {
        	Log.d(GLOBAL_LOG_TAG, (isEmpty(sourceClass)? "":sourceClass+": ")+msg);
        }
    }
    
    private static void logWarning(String msg)
    {
        logWarning("Utils", msg);
    }
    
    /**
     * Gated only by the global warning flag; the prefix follows the same rule as logMsg.
     */
    public static void logWarning(String sourceClass, String msg)
    {
        if(sWarningLoggingEnabled)
        {
            Log.w(GLOBAL_LOG_TAG, (isEmpty(sourceClass)? "":sourceClass+": ")+msg);
        }
    }
    
    private static void logError(String msg)
	    {
        logError("Utils", msg);
    }
    
    /**
     * Gated by the global error flag, which starts off, so every error reported through this
     * helper stays silent until setErrorLoggingEnable(true) is called.
     */
    public static void logError(String sourceClass, String msg)
    {
        if(sErrorLoggingEnabled)
        {
        	Log.e(GLOBAL_LOG_TAG, (isEmpty(sourceClass)? "":sourceClass+": ")+msg);
        }
    }
    
    /**
     * Prepends the fixed uploads path with no host and no check for a separator, so "a.png" is
     * joined straight onto the path's trailing slash.
     */
    public static String getBralaVikAssetUrl(String url)
    {
    	return "/farma/assets/uploads/"+url;
    }
    
    public static String getBralaVikUrl(String url, boolean isDevServer, int appVersion)
    {
    	return getBralaVikUrl(url, isDevServer, appVersion, false);
    }
    
    public static String getBralaVikUrl(String url, boolean isDevServer, int appVersion, boolean useSSL)
    {
    	String bralaVikUrl = null;
        
        //check if the url is a full url (whether it starts with http:// or https://)
        if(url.toLowerCase(Locale.US).startsWith("http://") || url.toLowerCase(Locale.US).startsWith("https://"))
        {
        	//the url is a full url.
        	bralaVikUrl = url;
        }//if the url is NOT a full url
        else
        {
        	//the url is not a full url, we should start with either http or https based on the ssl parameter
        	if(useSSL)
        	{
        		// A relative url gets its scheme from useSSL, then the dev or production host,
        		// then the url itself, then the version query parameter.
        		bralaVikUrl = "https://";
        	}
        	else
        	{
        		bralaVikUrl = "http://";
        	}
        	//prepend the server address
        	if(isDevServer)
        	{
        		bralaVikUrl += "dev.sample-host.example";
        	}
        	else
        	{
        		bralaVikUrl += "sample-host.example";
        	}
        	//add url to the server domain
    		bralaVikUrl += url;
        	// The url is appended with no separator, so it needs its own leading "/". An existing
        	// query gets the version joined with "&": with version 7, "/a.cfm" ends in
        	// "/a.cfm?android_ver=7" and "/a.cfm?x=1" ends in "/a.cfm?x=1&android_ver=7".
        	if(bralaVikUrl.indexOf("?") >= 0)
        	{
        		//we already have ?, add & 
        		bralaVikUrl+="&";
        	}
        	else
        	{
        		//no ? yet, add it.
        		bralaVikUrl+="?";
        	}
        	//add the user specified version
        	bralaVikUrl += "android_ver="+appVersion;
        	
        }
        
        return bralaVikUrl;
    }
    
    /***********************************
     * converts relative url to a full server url
     */
    public static String getBralaVikUrl(String url, AppConfigurationBase appConfiguration)
    {
    	return getBralaVikUrl(url, appConfiguration, false, false);
    }
    
    public static String getBralaVikUrl(String url, AppConfigurationBase appConfiguration, boolean useSSL)
    {
    	return getBralaVikUrl(url, appConfiguration, useSSL, false);
    }
    
    /**
     * Uses the same full-url rule as the overload above. A relative url takes the prefix
     * appConfiguration returns for the useSSL choice, and the version comes from the static core
     * version rather than from a caller value. forceUnpublishdParams asks for the unpublished-data
     * parameters on any url.
     */
    public static String getBralaVikUrl(String url, AppConfigurationBase appConfiguration, boolean useSSL, boolean forceUnpublishdParams)
    {
    	String bralaVikUrl = null;
        //check if the url is a full url (whether it starts with http:// or https://)
        if(url.toLowerCase(Locale.US).startsWith("http://") || url.toLowerCase(Locale.US).startsWith("https://"))
        {
        	//the url is a full url.
        	bralaVikUrl = url;
        }//if the url is NOT a full url
        else
        {
			//prepend the server address
			bralaVikUrl = appConfiguration.getBralaVikDomain(useSSL) + url;
        	// Same "?" versus "&" choice as the other builder, made after the domain prefix is
        	// joined on.
        	if(bralaVikUrl.indexOf("?") >= 0)
        	{
        		//we already have ?, add & 
        		bralaVikUrl+="&";
        	}
        	else
        	{
        		//no ? yet, add it.
        		bralaVikUrl+="?";
        	}
        	//add the user specified version
    		bralaVikUrl += "android_ver="+AppConfigurationBase.getAppCoreVersion();
    		// The url is lowercased for the search, so "Device.CFM" also matches. Either trigger
    		// still needs the configuration to allow unpublished data before anything is appended.
    		if(forceUnpublishdParams || bralaVikUrl.toLowerCase(Locale.US).indexOf("device.cfm") > 0)
    		{
    		    if(appConfiguration.serveUnpublishedData())
                {
    		        //add unpublished params, along with the guest user details
                    bralaVikUrl += "&unpublished=1";
                    // The guest id is appended as is. The login goes through encodeURLParam, so
                    // spaces or "&" in it cannot split the query.
                    bralaVikUrl += "&guest_user_id="+appConfiguration.getABGuestUserId();
                    bralaVikUrl += "&guest_user_login="+encodeURLParam(appConfiguration.getABGuestUserLogin());
                }//if unpublishd support is allowed
    		}//if the url is a device.cfm url
        }//if the url is not a full one
        
    	return bralaVikUrl;
    }
    
    //check if the device has internet connection
    public static boolean isConnected(Context context){
        // Looks only at the active network. No active network gives false, and so does a network
        // in any state other than CONNECTED, such as CONNECTING.
        boolean isConnected = false;

        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
        if(ni != null)
        {
        	if (ni.getState() == NetworkInfo.State.CONNECTED){
        		isConnected = true;
        	}
        }
        return isConnected;
    }
    
    //removes diacritical marks from the text
    @SuppressLint("NewApi")
    public static String deAccent(String str){
    	// NFD splits accented letters into a base letter plus combining marks, and the regex then
    	// deletes the marks, so "café" becomes "cafe". Letters with no decomposition, such as "ø",
    	// stay as they are.
    	String nfdNormalizedString = Normalizer.normalize(str, Normalizer.Form.NFD); 
    	Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
    	return pattern.matcher(nfdNormalizedString).replaceAll("");
    }
    
    /**
     * Returns the whole body as text. It returns null on a malformed url or on any IOException,
     * including the HTTP error statuses that make getInputStream throw. The finally block releases
     * the reader and the connection on every path.
     */
    public static String httpGet(String url)
	{
		StringBuilder sbHtmlData = new StringBuilder();
		String htmlData = null;
		HttpURLConnection urlConnection = null;
		BufferedReader in = null;

		try
		{
			URL u = new URL(url);
			urlConnection = (HttpURLConnection) u.openConnection();
			urlConnection.setRequestMethod("GET");

			urlConnection.connect();

			in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));//html
			// Lines are rejoined with the platform line separator and nothing follows the last
			// line, so "a\r\nb\n" comes back as "a", the separator and "b". The original line
			// endings and a trailing newline are not kept.
			boolean isFirstLine = true;
			String line = null;
			do
			{
				line = in.readLine();
				if(line == null)
				{
					break;
				}
				if(!isFirstLine)
				{
					sbHtmlData.append(System.getProperty("line.separator"));
				}
				sbHtmlData.append(line);
				isFirstLine = false;
			}while(true);

			htmlData = sbHtmlData.toString();
		}//try -- get the html data
		catch (MalformedURLException malformedEx)
		{
			logError("Utils.httpGet() An MalformedURLException error occurred while loading url:" + url + ". Exception " + malformedEx.getMessage());
		}
		catch (IOException ioEx)
		{
			logError("Utils.httpGet() An Exception of '" + ioEx.getClass() + "' occurred while loading url:" + url + ". Exception " + ioEx.getCause());
		}
		finally
		{
			if(in!=null)
			{
				try
				{
					in.close();
				} catch (IOException e)
				{
					logError("httpGet, IOException, didn't manage to close in input stream ");
				}
			}

			if(urlConnection!=null)
			{
				urlConnection.disconnect();
			}
		}
		return htmlData;
	}//httpget
    
    /**
     * Copies the stream in 1 KB chunks until end of stream, so the result holds exactly the bytes
     * read. The input stream stays open for the caller to close, and an IOException propagates.
     */
    public static byte[] convertStreamToByteArray(InputStream is) throws IOException
    {
    	ByteArrayOutputStream out = new ByteArrayOutputStream();
    	byte[] buffer = new byte[1024];
    	int bytesRead;
    	while((bytesRead = is.read(buffer)) != -1) {
    	  out.write(buffer, 0, bytesRead);
    	}
    	byte[] result = out.toByteArray();
    	out.close();
    	return result;
    }      

    /**
     * Wraps convertStreamToString with UTF-8 and no progress reporting, turning any IOException
     * into a logged error and a null result.
     */
    public static String convertStreamToStringNoException(InputStream is)
    {
    	String result = null;
    	try {
			result = convertStreamToString(is);
		} catch (IOException ex) {
			logError("convertStreamToStringNoException IOException while converting stream to string: "+ex.getMessage());
			result = null;
		}
		return result;
    }
    
    public static String convertStreamToString(InputStream is) throws IOException{
    	return convertStreamToString(is, null);
    }

    public static String convertStreamToString(InputStream is, ABMethodCommunicator methodComm) throws IOException {
    	return convertStreamToString(is, methodComm, "UTF-8");
    }
    
    /**
     * Returns null when is is null or when the caller cancels. Text is decoded with charsetName in
     * chunks of 1024 characters, and an unknown charset name fails with
     * UnsupportedEncodingException, which is an IOException.
     */
    public static String convertStreamToString(InputStream is, ABMethodCommunicator methodComm, String charsetName) throws IOException {
        String result = null;
        if(is != null){
            Writer writer = new StringWriter();

            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(
                        new InputStreamReader(is, charsetName));
                int bytesRead = 0;
                int bytesReadTotal = 0;
                while ((bytesRead = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, bytesRead);
                    
                    /****
                     * check if caller passes a support for progress
                     */
                    if(methodComm != null)
                    {
                    	// The total passed to updateProgress counts decoded characters, because
                    	// reader.read returns chars; with multi-byte UTF-8 it stays below the byte
                    	// count. Progress and cancellation are checked after each chunk, so a
                    	// cancel takes effect at the next chunk boundary.
                    	bytesReadTotal += bytesRead;
                    	methodComm.updateProgress(bytesReadTotal);
                    	/******************
                    	 * check if the job was cancelled by the user
                    	 */
                    	if(methodComm.isCancelled())
                    	{
                    		//the user cancelled, release the string that was passed back, to avoid memory issues
                    		logMsg("convertStreamToString.cancelled!, going to abort converting");
                    		// Closing and nulling the writer is what makes the method return null:
                    		// the finally block then skips it and the result stays unset, so
                    		// partial text is never returned.
                    		writer.close();
                    		writer = null;
                    		break;
                    	}//if the task was cancelled
                    
                    }//if parent provided support for progress 
                }//loop over reader block by block
                
            } finally {
            	if(writer != null){
            		writer.close();
            	}
            }
            // Reading the text after close works for a StringWriter, whose close has no effect.
            if(writer!=null){
            	result = writer.toString();
            }
        }
       return result;
     }
    
    /**
     * Measures by reading to the end, so the stream is consumed and a later read returns -1 unless
     * the caller marked it and resets it.
     */
    public static long getStreamSizeSlow(BufferedInputStream data) throws IOException{
    	long size = 0L;
    	
    	byte[] contents = new byte[1024];
    	long bytesRead = 0;
    	while((bytesRead = data.read(contents)) != -1){
    		size+=bytesRead;
    	}
    	
    	return size;
    }
    
    /***********************************
     * returns a md5 hash value of the given string
     * 
     */
    public static String getMd5Hash(String val)
    {
    	// The bytes come from val.getBytes() in the platform default charset. Each digest byte
    	// becomes two lowercase hex digits, giving 32 characters. An unavailable MD5 gives "", and
    	// a null val throws.
    	StringBuffer hashString = new StringBuffer();
    	
    	try {
			MessageDigest digester = MessageDigest.getInstance("MD5");
			digester.update(val.getBytes());
	        byte[] digest = digester.digest();
	        for (int i = 0; i < digest.length; i++) {
	            // Masking with 0xFF turns a negative byte such as -1 into 255, so it prints as
	            // "ff" rather than a sign-extended value.
	            hashString.append(String.format("%02x", 0xFF & digest[i]));
	        }
	        
		} catch (NoSuchAlgorithmException ex) {
		   logError("Utils.getMd5Hash, NoSuchAlgorithmException "+ex.getMessage());
		}
    	
    	return hashString.toString();
    }
       
    /**
     * A null array, or a position at or past the length, gives null without logging. An element
     * that is not an object logs an error and also gives null.
     */
    public static JSONObject getJsonObjectVal(JSONArray jsonArray, int position){
    	JSONObject jObj = null;
    	if(jsonArray != null){
	    	if(jsonArray.length() > position){
		    	try 
		    	{
		    		jObj = jsonArray.getJSONObject(position);
				} 
		    	catch (JSONException ex) 
				{
					logError("getJsonObjectVal. An exception occurred while trying to read value from json array: "+ex.getMessage());
					jObj = null;
				}
	    	}
    	}
    	return jObj;
    }
    
    public static Boolean getJsonBooleanVal(JSONObject jsonObject, String key)
    {
    	return getJsonBooleanVal(jsonObject, key, false);
    }
    
    /**
     * Reads the value as a string first, so JSON true, "TRUE", "Yes" and "1" all map to true. A
     * missing key, JSON null or "" gives valOnEmpty, which may itself be null, and any other text
     * such as "0" or "no" gives false.
     */
    public static Boolean getJsonBooleanVal(JSONObject jsonObject, String key, Boolean valOnEmpty)
    {
    	String val = getJsonStringVal(jsonObject, key);
    	
    	Boolean result = false;
    	if(val == null){
    		result = valOnEmpty;
    	}else{
    		if(val.equals("1") || 
    		   val.toLowerCase(Locale.US).equals("true") || 
    		   val.toLowerCase(Locale.US).equals("yes")){
    			result = true;
    		}
    	}//val is not empty. 
    	return result;
    }
    
    public static ABColor getJsonColorVal(JSONObject jsonObject, String key)
    {
    	// The string is null when the key is absent, empty or JSON null, and ABColor receives it
    	// as is.
    	return new ABColor(getJsonStringVal(jsonObject, key));
    }

    /**
     * JSON null, a missing key and an empty string all come back as null, so callers need only one
     * check. isNull also covers a missing key, so getString is never asked for an absent name.
     */
    public static String getJsonStringVal(JSONObject jsonObject, String key){
    	String result = null;
    	if(jsonObject != null){
        	if(!jsonObject.isNull(key)){
                try 
                {
                    if(!jsonObject.getString(key).equals(""))
                    {
                        result = jsonObject.getString(key);                                        
                    }
                } catch (JSONException ex) 
                {
                    logError("getJsonStringVal. An exception occurred while trying to read value from json: "+ex.getMessage());
                    result = null;
                }
            }
        }
    	return result;
    }
    
    
    public static double getJsonDoubleVal(JSONObject jsonObject, String key)
    {
    	return getJsonDoubleVal(jsonObject, key, -1);
    }
    
    /**
     * Two failure cases return different values. A missing or null key returns 0.0. A value that
     * cannot be read as a number, such as "abc", returns valueToReturnOnError, which is -1 through
     * the two-argument overload. The numeric string "2.5" converts to 2.5.
     */
    public static double getJsonDoubleVal(JSONObject jsonObject, String key, double valueToReturnOnError){
    	double result = 0.0;
    	if(jsonObject != null){
	    	if(!jsonObject.isNull(key)){
		    	try {
					result = jsonObject.getDouble(key);
				} catch (JSONException ex) {
					logError("getJsonDoubleVal. An exception occurred while trying to read value from json: "+ex.getMessage());
					result = valueToReturnOnError;
				}
	    	}
    	}
    	return result;
    }
    
    public static int getJsonIntVal(JSONObject jsonObject, String key){
        return getJsonIntVal(jsonObject, key, 0);
    }
    
    /**
     * Unlike the double reader, every failure returns emptyVal: a missing key, JSON null, or text
     * such as "x". Nothing is logged.
     */
    public static int getJsonIntVal(JSONObject jsonObject, String key, int emptyVal){
        int result = emptyVal;
        if(jsonObject != null){
            if(!jsonObject.isNull(key)){
                try {
                    result = jsonObject.getInt(key);
                } catch (JSONException e) {
                    result = emptyVal;
                }
            }
        }
        return result;
    }
    
    public static long getJsonLongVal(JSONObject jsonObject, String key){
        return getJsonLongVal(jsonObject, key, 0);
    }
    
    /**
     * emptyVal is an int widened into the long result; missing, null and unreadable values all
     * return it without logging.
     */
    public static long getJsonLongVal(JSONObject jsonObject, String key, int emptyVal){
        long result = emptyVal;
        if(jsonObject != null){
            if(!jsonObject.isNull(key)){
                try {
                    result = jsonObject.getLong(key);
                } catch (JSONException e) {
                    result = emptyVal;
                }
            }
        }
        return result;
    }
    
    /**
     * Blank text, whitespace only included, returns null without logging. Text that fails to parse
     * logs the error together with the full text and returns null.
     */
    public static JSONObject getJsonObjectVal(String jsonText)
    {
    	JSONObject jObject = null;
    	
    	if(!Utils.isEmpty(jsonText))
    	{
        	try 
        	{		
        		jObject = new JSONObject(jsonText);
        		
        	} catch (JSONException ex) 
        	{
        		logError("[Utils.getJsonObjectVal]. An exception occurred while decoding json exception: "+ex.getMessage()+". JSON= "+jsonText);
        		jObject = null;
        	}
    	}
    	return jObject;
    }
    
    /**
     * A missing key, JSON null, or a value that is not an object all give null; only the last case
     * is logged.
     */
    public static JSONObject getJsonObjectVal(JSONObject jsonObject, String key)
    {
    	JSONObject result = null;
    	if(jsonObject != null)
    	{
        	if(!jsonObject.isNull(key))
        	{
        		try 
        		{
					result = jsonObject.getJSONObject(key);
				} 
        		catch (JSONException ex) 
				{
					logError("getJsonObjectVal. An exception occurred while trying to read value from json: "+ex.getMessage());
					result = null;
				}
        	}
    	}
    	return result;
    }
    
    /**
     * Same rules as the object reader, for arrays.
     */
    public static JSONArray getJsonArrayVal(JSONObject jsonObject, String key)
    {
    	JSONArray result = null;
    	if(jsonObject != null)
    	{
        	if(!jsonObject.isNull(key))
        	{
        		try 
        		{
					result = jsonObject.getJSONArray(key);
				} 
        		catch (JSONException ex) 
				{
					logError("getJsonArrayVal. An exception occurred while trying to read value from json: "+ex.getMessage());
					result = null;
				}
        	}
    	}
    	return result;
    }
    
    /**
     * The array must not be null. An out-of-range position or a non-numeric element returns 0,
     * which looks the same as a stored 0.
     */
    public static int getJsonArrayIntVal(JSONArray jsonArray, int position){
    	int val = 0;
    	try 
		{
			val = jsonArray.getInt(position);
		}
		catch (JSONException error) 
		{
			val = 0;
		}
    	return val;
    }
    
    
    /**
     * Resolves the string resource and shows it as a long toast; the showError pair below shows
     * the same kind of toast.
     */
    public static void showInfo(Context context, int stringResourceId)
    {
        showInfo(context, context.getResources().getString(stringResourceId));
    }
    
    public static void showInfo(Context context, String msg){
    	Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }
    
    public static void showError(Context context, int stringResourceId)
    {
    	showError(context, context.getResources().getString(stringResourceId));
    }
    
    public static void showError(Context context, String errorMsg)
    {
        Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
    }
    
    /***************
     * converts a dp (device point units) to pixels.
     */
    public static int convertDpToPixels(Context context, int dp)
    {
    	// Get the screen's density scale
    	final float scale = context.getResources().getDisplayMetrics().density;
    	
    	// Convert the dps to pixels, based on density scale
    	int pixels = (int) ((dp * scale) + 0.5f);
    	// The added 0.5 rounds to the nearest pixel before the int cast truncates: at density 1.5,
    	// 11 dp gives 16.5 + 0.5 = 17.0, so 17 pixels.
    	return pixels;
    }
    
    //convert Pixel to DP
    public static float convertPixelsToDp(Context context, int pixels)
    {
        // Get the screen's density scale
        final float scale = context.getResources().getDisplayMetrics().density;
        
        // Convert the pixels to dps, based on density scale
        float dp = (pixels/scale);
        // Nothing is rounded here: 17 pixels at density 1.5 gives 11.333 dp, so a round trip from
        // dp to pixels and back need not return the starting number.
        return dp;
    }
    
    
    public static Dialog showErrorAlert(Context context, int alertMessageResId, DialogInterface.OnClickListener onBtnClick)
    {
        return showErrorAlert(context, context.getResources().getString(alertMessageResId), onBtnClick); 
    }
    
    public static Dialog showErrorAlert(Context context, int alertMessageResId)
    {
        return showErrorAlert(context, context.getResources().getString(alertMessageResId), null);
    }
    
    public static Dialog showErrorAlert(Context context, String alertMessage)
    {
        return showErrorAlert(context, alertMessage, null);
    }
    
    /**
     * Puts the error title resource above the message; cancelable takes the default of true
     * further down the chain.
     */
    public static Dialog showErrorAlert(Context context, String alertMessage, DialogInterface.OnClickListener onBtnClick)
    {
        return showAlert(context, context.getResources().getString(R.string.alert_dialog_error_title), alertMessage, onBtnClick);
    }
    
    /**
     * This variant exposes cancelable but never shows a Cancel button.
     */
    public static Dialog showErrorAlert(Context context, String alertMessage, DialogInterface.OnClickListener onBtnClick, boolean cancelable)
    {
        return showAlert(context, context.getResources().getString(R.string.alert_dialog_error_title), alertMessage, false, onBtnClick, cancelable);
    }
    
    public static Dialog showAlert(Context context, String alertTitle, String alertMessage)
    {
    	return showAlert(context, alertTitle, alertMessage, null);
    }
    
    public static Dialog showAlert(Context context, String alertMessage)
    {
        return showAlert(context, null, alertMessage, null);
    }

    public static Dialog showAlert(Context context, String alertMessage, DialogInterface.OnClickListener onBtnClick)
    {
        return showAlert(context, null, alertMessage, false, onBtnClick);
    }
    
    public static Dialog showAlert(Context context, String alertMessage, boolean showCancelBtn, DialogInterface.OnClickListener onBtnClick)
    {
        return showAlert(context, null, alertMessage, showCancelBtn, onBtnClick);
    }
    
    public static Dialog showAlert(Context context, String alertMessage, boolean showCancelBtn, DialogInterface.OnClickListener onBtnClick, int themeResId)
    {
        return showAlert(context, null, alertMessage, showCancelBtn, onBtnClick, themeResId);
    }
    
    public static Dialog showAlert(Context context, int alertMessageResId, DialogInterface.OnClickListener onBtnClick)
    {
        return showAlert(context, null, context.getResources().getString(alertMessageResId), false, onBtnClick);
    }
    
    public static Dialog showAlert(Context context, int alertMessageResId, DialogInterface.OnClickListener onBtnClick, boolean cancelable)
    {
        return showAlert(context, null, context.getResources().getString(alertMessageResId), false, onBtnClick, cancelable);
    }
    
    public static Dialog showAlert(Context context, String alertMessage, DialogInterface.OnClickListener onBtnClick, boolean cancelable)
    {
        return showAlert(context, null, alertMessage, false, onBtnClick, cancelable);
    }
    
    public static Dialog showAlert(Context context, int alertTitleResId, int alertMessageResId, DialogInterface.OnClickListener onBtnClick, int okBtnTextResId)
    {
        return showAlert(context, context.getResources().getString(alertTitleResId), context.getResources().getString(alertMessageResId), false, onBtnClick, context.getResources().getString(okBtnTextResId));
    }
    
    public static Dialog showAlert(Context context, int alertTitleResId, int alertMessageResId, int okBtnTextResId)
    {
        return showAlert(context, context.getResources().getString(alertTitleResId), context.getResources().getString(alertMessageResId), false, null, context.getResources().getString(okBtnTextResId));
    }
    
    public static Dialog showAlert(Context context, String alertTitle, String alertMessage, DialogInterface.OnClickListener onBtnClick)
    {
    	return showAlert(context, alertTitle, alertMessage, false, onBtnClick);
    }
    
    public static Dialog showAlert(Context context, int alertMessageResId, boolean showCancelBtn, DialogInterface.OnClickListener onBtnClick)
    {
        return showAlert(context, null, context.getResources().getString(alertMessageResId), showCancelBtn, onBtnClick);
    }
    
    public static Dialog showAlert(Context context, int alertMessageResId)
    {   
        return showAlert(context, null, context.getResources().getString(alertMessageResId), false, null);
    }
    
    public static Dialog showAlert(Context context, String alertTitle, String alertMessage, boolean showCancelBtn, DialogInterface.OnClickListener onBtnClick)
    {
    	return showAlert(context, alertTitle, alertMessage, showCancelBtn, onBtnClick, true);
    }
    
    public static Dialog showAlert(Context context, String alertTitle, String alertMessage, boolean showCancelBtn, DialogInterface.OnClickListener onBtnClick, int themeResId)
    {
        return showAlert(context, alertTitle, alertMessage, showCancelBtn, onBtnClick, true, themeResId);
    }
    
    public static Dialog showAlert(Context context, String alertTitle, String alertMessage, boolean showCancelBtn, DialogInterface.OnClickListener onBtnClick, boolean cancelable)
    {
        return showAlert(context, alertTitle, alertMessage, showCancelBtn, onBtnClick, cancelable, 0);
    }
    
    /**
     * Both showing paths, this one and the okBtnText one below, build through getAlertDialog and
     * show the dialog before returning it, so the caller can dismiss it later. The context must be
     * able to host a window, such as an Activity.
     */
    public static Dialog showAlert(Context context, String alertTitle, String alertMessage, boolean showCancelBtn, DialogInterface.OnClickListener onBtnClick, boolean cancelable, int themeResId)
    {
        Dialog dialog = getAlertDialog(context, alertTitle, alertMessage, showCancelBtn, onBtnClick, null, cancelable, themeResId);
        dialog.show();
        return dialog;
    }
    
    /**
     * Uses the default cancelable value of true and no theme.
     */
    public static Dialog showAlert(Context context, String alertTitle, String alertMessage, boolean showCancelBtn, DialogInterface.OnClickListener onBtnClick, String okBtnText)
    {
        Dialog dialog = getAlertDialog(context, alertTitle, alertMessage, showCancelBtn, onBtnClick, okBtnText);
        dialog.show();
        return dialog;    	
    }
    
    public static Dialog getAlertDialog(Context context, int alertMessageResId, boolean showCancelBtn, DialogInterface.OnClickListener onBtnClick)
    {
    	return getAlertDialog(context, null, context.getResources().getString(alertMessageResId), showCancelBtn, onBtnClick);
    }
    
    public static Dialog getAlertDialog(Context context, int alertTitleResId, int alertMessageResId, boolean showCancelBtn, DialogInterface.OnClickListener onBtnClick, int okBtnTextResId)
    {
    	return getAlertDialog(context, context.getResources().getString(alertTitleResId), context.getResources().getString(alertMessageResId), showCancelBtn, onBtnClick, context.getResources().getString(okBtnTextResId));
    }
    
    public static Dialog getAlertDialog(Context context, String alertMessage, boolean showCancelBtn, DialogInterface.OnClickListener onBtnClick)
    {
    	return getAlertDialog(context, null, alertMessage, showCancelBtn, onBtnClick, null);
    }
    
    public static Dialog getAlertDialog(Context context, String alertTitle, String alertMessage, boolean showCancelBtn, DialogInterface.OnClickListener onBtnClick)
    {
        return getAlertDialog(context, alertTitle, alertMessage, showCancelBtn, onBtnClick, null);
    }
    
    public static Dialog getAlertDialog(Context context, String alertTitle, String alertMessage, boolean showCancelBtn, DialogInterface.OnClickListener onBtnClick, String okBtnText)
    {
        return getAlertDialog(context, alertTitle, alertMessage, showCancelBtn, onBtnClick, okBtnText, true);
    }
    
    public static Dialog getAlertDialog(Context context, String alertTitle, String alertMessage, boolean showCancelBtn, DialogInterface.OnClickListener onBtnClick, String okBtnText, boolean cancelable)
    {
        return getAlertDialog(context, alertTitle, alertMessage, showCancelBtn, onBtnClick, okBtnText, null, cancelable);
    }
    
    public static Dialog getAlertDialog(Context context, String alertTitle, String alertMessage, boolean showCancelBtn, DialogInterface.OnClickListener onBtnClick, String okBtnText, boolean cancelable, int themeResId)
    {
        return getAlertDialog(context, alertTitle, alertMessage, showCancelBtn, onBtnClick, okBtnText, null, cancelable, themeResId);
    }
    
    public static Dialog getAlertDialog(Context context, String alertTitle, String alertMessage, boolean showCancelBtn, DialogInterface.OnClickListener onBtnClick, String okBtnText, View contentView)
    {
        return getAlertDialog(context, alertTitle, alertMessage, showCancelBtn, onBtnClick, okBtnText, contentView, true);
    }
    
    public static Dialog getAlertDialog(Context context, String alertTitle, String alertMessage, boolean showCancelBtn, DialogInterface.OnClickListener onBtnClick, String okBtnText, View contentView, boolean cancelable)
    {
        return getAlertDialog(context, alertTitle, alertMessage, showCancelBtn, onBtnClick, okBtnText, contentView, cancelable, 0);
    }
    
    /**
     * Final builder for every dialog overload. A themeResId of 0 means no theme, so the plain
     * builder constructor is used. One listener serves both buttons and can tell them apart by its
     * which argument, DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE.
     */
    public static Dialog getAlertDialog(Context context, String alertTitle, String alertMessage, boolean showCancelBtn, DialogInterface.OnClickListener onBtnClick, String okBtnText, View contentView, boolean cancelable, int themeResId)
    {
        AlertDialog.Builder alertDialogBuilder;
        if(themeResId!=0)
        {
            //we have theme res id
            alertDialogBuilder = new AlertDialog.Builder(context, themeResId);
        }//if theme resid is not 0
        else
        {
            //there is no theme res id
            alertDialogBuilder = new AlertDialog.Builder(context);
        }
        
        // set title
        if(!isEmpty(alertTitle)){
        	// A blank title or message, whitespace only included, is replaced by "" rather than
        	// passed through.
        	alertDialogBuilder.setTitle(alertTitle);
        }else{
            alertDialogBuilder.setTitle("");
        }
     
        // set dialog cancelable
        alertDialogBuilder.setCancelable(cancelable);
        
        // set dialog message
        if(!isEmpty(alertMessage)){
            alertDialogBuilder.setMessage(alertMessage);        	
        }else{
            alertDialogBuilder.setMessage("");
        }

        // The platform OK text is the fallback; a non-blank okBtnText replaces it.
        String okText = context.getResources().getString(android.R.string.ok);
        if(!isEmpty(okBtnText))
        {
            okText = okBtnText;
        }
        
        // A null listener still adds the button, and pressing it only dismisses the dialog.
        alertDialogBuilder.setPositiveButton(okText, onBtnClick);
        
        // contentView is shown in addition to the message, which is still set above.
        if(contentView != null){
            alertDialogBuilder.setView(contentView);
        }
        
        if(showCancelBtn)
        {
            alertDialogBuilder.setNegativeButton(context.getResources().getString(android.R.string.cancel), onBtnClick);
        }
        
        // create alert dialog, but don't show it yet
        return alertDialogBuilder.create();
    }
    
    /****************************
     * returns the available memory for app use on this device
     *
     */
    public static int getAvailableMemory(Context context){
    	// getMemoryClass reports the per-app heap limit in megabytes, such as 64 or 128, not the
    	// memory currently free.
    	return ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
    }
    
    /**
     * Walks a server reply through fixed stages, each guarded by continueProcessing so the first
     * failure skips the rest: text present, valid JSON, no error signalled, a "result" object, a
     * "data" array, and every element an object. Each failing parse stage records its own code
     * through setParsingFailure, "1" to "5" in stage order. An error signalled by the server goes
     * to setFailure with errorMsg instead.
     */
    public static ABParsedJsonResult parseBralavikResultJson(String jsonStr){
    	
    	ABParsedJsonResult parsedResult = new ABParsedJsonResult(); 
    	
        boolean continueProcessing = true;
        String errorMsg = "";
        JSONArray data = null;
        JSONObject result = null; 
        JSONObject jResult = null; 
        
        if(jsonStr == null || jsonStr.equals("")){
        	logError("[parseBralavikResultJson]. The string to parse is empty or null");
        	continueProcessing = false;
        	parsedResult.setParsingFailure("1");
        }
        
        if(continueProcessing){
        	try 
        	{		
        		jResult = new JSONObject(jsonStr);
        	} catch (JSONException ex) 
        	{
        		logError("[parseBralavikResultJson]. An exception occurred while decoding json exception: "+ex.getMessage()+". JSON= "+jsonStr);
        		jResult = null;
        		parsedResult.setParsingFailure("2");
        		continueProcessing = false;
        	}
            
        }//if string to parse is ok
        
        if(continueProcessing)
        {
            //check if we got result.errorMsg, or success=0 (if success=0 we can expect errorMsg)
            errorMsg = getJsonStringVal(jResult, "errorMsg");
            String srvErrorCode = getJsonStringVal(jResult, "errorCode");
            // Passing null as the empty value lets the code tell a missing "success" apart from
            // false. {"success":0,"errorMsg":"x"} fails with "x". With success missing, a
            // non-blank errorMsg alone also fails. With success true, errorMsg is ignored and
            // parsing continues.
            Boolean resultSuccess = getJsonBooleanVal(jResult, "success", null); 
            if(resultSuccess != null && !resultSuccess)
            {
                //we got success=false
                logMsg("[parseBralavikResultJson]. result.success is false, stop processing");
                continueProcessing = false;
                //errorMsg should have a value since result.success is false. 
                parsedResult.setFailure(errorMsg);
                
            }//if result.success is false
            else if(resultSuccess == null){
            	//if errorMsg is not empty, stop the process
            	if(!isEmpty(errorMsg)){
            		logMsg("[parseBralavikResultJson]. result.errorMsg is not Empty, stop processing");
            		continueProcessing = false;
            		parsedResult.setFailure(errorMsg);
            	}//if errorMsg is not empty
            }
            
        	// The server error code is stored whenever the JSON parsed, even when success was true
        	// or a later stage fails.
        	parsedResult.setServerErrorCode(srvErrorCode);
        }
        
        if(continueProcessing){
        	result = getJsonObjectVal(jResult, "result");
        	if(result == null){
        		logError("[parseBralavikResultJson]. result is empty, errorMsg="+errorMsg);
        		continueProcessing = false;
        		parsedResult.setParsingFailure("3");
        	}//if result object is null, stop processing
        }

        if(continueProcessing){
                data = getJsonArrayVal(result, "data");
                if(data == null){
                	logError("[processServerResult]. result.data is empty, errorMsg="+errorMsg);
                	continueProcessing = false;
                	parsedResult.setParsingFailure("4");
                }//if we got no data stop processing
        }
        
        // {"result":{"data":[{"id":1},{"id":2}]}} yields two rows and success.
        // {"result":{"data":[{"id":1},5]}} stops at the 5 with code "5", and no rows are set. An
        // empty data array still succeeds, with an empty list.
        if(continueProcessing){
        	ArrayList<JSONObject> dataRows = new ArrayList<JSONObject>();
        	// loop over data rows array
            for (int i = 0; i < data.length(); i++) {
                try {
                    JSONObject dataRow = data.getJSONObject(i);
                    dataRows.add(dataRow);
                } catch (JSONException ex) {
                    logError("[processServerResult]. Error while parsing data row, errorMsg="+errorMsg+", exception:"+ex.getMessage());
                    continueProcessing = false;
                    parsedResult.setParsingFailure("5");
                    break;
                }
            }//loop over data rows
            if(continueProcessing){
            	parsedResult.setData(dataRows);
        		parsedResult.setSuccess();
            }//if continue processing
        }//if have data array
        return parsedResult;
    }
    
	/**
	 * Null text gives "", not null. Decoding runs first, so a percent-encoded copy of the marker
	 * is replaced too. replaceAll reads the marker as a regex, and it matches literally because it
	 * holds only letters, underscores and colons.
	 */
	public static String unescapeABParam(String text, boolean decodeUrl)
	{
		String unescaped = "";
		
		if(text != null)
		{
			if(decodeUrl)
			{
				unescaped = decodeURLParam(text);
			}
			else
			{
				unescaped = text;
			}
			unescaped = unescaped.replaceAll(":NQ_BSL_ESC_CHAR:", "/");
		}

		return unescaped;
	}

	public static String escapeJavascript(String text)
	{
		// Null gives an empty string. For example, a\b"c becomes a\\b\"c.
		String jsText = "";
		if(text != null){
			// Backslashes first, then both quote kinds, so the text fits in a quoted JS string.
			jsText = new String(text).replace("\\", "\\\\").replace("'","\\'").replace("\"", "\\\"");
		}
		return jsText;
	}
	
	/**
	 * Uses form encoding: spaces become "+" and "&" becomes "%26", so "a b&c" gives "a+b%26c". A
	 * null urlParam throws.
	 */
	public static String encodeURLParam(String urlParam)
    {
	    String encoded = null;
        try
        {
            encoded = URLEncoder.encode(urlParam, "UTF-8");
        }
        catch (UnsupportedEncodingException ex)
        {
            logError("encodeURLParam, UnsupportedEncodingException:"+ex.getMessage());
            encoded = urlParam;
        }
        return encoded;
    }
    
    /**
     * Reverses form encoding: "+" becomes a space and "%26" becomes "&". A malformed escape such
     * as "%zz" throws IllegalArgumentException, which is not caught here.
     */
    public static String decodeURLParam(String urlParam)
    {
        String decoded = null;
        try
        {
            decoded = URLDecoder.decode(urlParam, "UTF-8");
        }
        catch (UnsupportedEncodingException ex)
        {
            logError("decodeURLParam, UnsupportedEncodingException:"+ex.getMessage());
            decoded = urlParam;
        }
        return decoded;
    }
    
    /**
     * Reads the column as text and hands it to ABDBUtils.parseSqlDate, so the result for a null or
     * unusual string depends on that parser.
     */
    public static Date getDateFromCursor(Cursor cursor, String columnName){
    	Date dateVal = null;
    	
    	String strDate = getStringFromCursor(cursor, columnName);
    	dateVal = ABDBUtils.parseSqlDate(strDate);
    	return dateVal;
    }
    
    /**
     * Every cursor getter reads the current row, so the cursor must already be positioned. An
     * unknown column name throws IllegalArgumentException from getColumnIndexOrThrow.
     */
    public static double getDoubleFromCursor(Cursor cursor, String columnName)
    {
    	int columnPos = getCursorColumnIndexOrThrow(cursor,columnName);
        return cursor.getDouble(columnPos);
    }
    
    public static int getIntFromCursor(Cursor cursor, String columnName)
    {
    	int columnPos = getCursorColumnIndexOrThrow(cursor,columnName);
        return cursor.getInt(columnPos);
    }

    public static long getLongFromCursor(Cursor cursor, String columnName)
    {
    	int columnPos = getCursorColumnIndexOrThrow(cursor,columnName);
        return cursor.getLong(columnPos);
    }
    
    public static ABColor getColorFromCursor(Cursor cursor, String columnName){
    	return new ABColor(getStringFromCursor(cursor, columnName));
    }
    
    public static String getStringFromCursor(Cursor cursor, String columnName)
    {
    	int columnPos = getCursorColumnIndexOrThrow(cursor,columnName);
        return cursor.getString(columnPos);
    }
    
    /**
     * Any nonzero integer, such as 1 or -1, reads as true.
     */
    public static boolean getBooleanFromCursor(Cursor cursor, String columnName)
    {
    	int columnPos = getCursorColumnIndexOrThrow(cursor,columnName);
        return cursor.getInt(columnPos)!=0?true:false;
    }
    
    /**
     * Check this before the numeric getters whenever SQL NULL must be told apart from a stored
     * number.
     */
    public static boolean isCursorValueNull(Cursor cursor, String columnName)
    {
        int columnPos = getCursorColumnIndexOrThrow(cursor,columnName);
        return cursor.isNull(columnPos);
    }
    
    /*************************************************************************
     * caching the index for each cursor, so we don't get the index each time, just once 
     * per column name for each cursor.
     ******/
    private static int getCursorColumnIndexOrThrow(Cursor cursor,String columnName)
    {
    	// The first use of a cursor registers an empty table, and each new column name is then
    	// filled in once. Reading "id" over 1000 rows asks the cursor for the index once and
    	// answers the other 999 calls from the table.
    	Integer idx = null; 
    	// Locks on the cursor itself, so two threads reading the same cursor cannot both build its
    	// column map; other cursors are not blocked. The static map is synchronized itself, so calls
    	// on different cursors at the same moment share it safely.
    	synchronized(cursor)
    	{
	    	Hashtable<String, Integer> cursorCachedColumns = sCachedCursorsForColumnIndex.get(cursor);
	    	if(cursorCachedColumns == null)
	    	{
	    		cursorCachedColumns = new Hashtable<String, Integer>();
	    		sCachedCursorsForColumnIndex.put(cursor, cursorCachedColumns);
	    	}
	    	else
	    	{
	    		idx = cursorCachedColumns.get(columnName);
	    	}
	
	    	if(idx == null)
	    	{
	    		// getColumnIndexOrThrow throws before the put, so an unknown name is never cached
	    		// and fails again on each call.
	    		idx = cursor.getColumnIndexOrThrow(columnName);
	    		cursorCachedColumns.put(columnName, idx);
	    	}
    	}
    	return idx.intValue();
    }
    
    /**
     * The matrix maps each color channel c to 255 - c and keeps alpha, so a pixel (R=200, G=10,
     * B=0) becomes (55, 245, 255). The input bitmap is not changed; the result is a mutable
     * ARGB_8888 copy.
     */
    public static Bitmap convertToNegative(Bitmap sampleBitmap) {
        float[] NEGATIVE = new float[] { -1.0f, 0, 0, 0, 255, 0, -1.0f, 0, 0,
                255, 0, 0, -1.0f, 0, 255, 0, 0, 0, 1.0f, 0 };
        ColorMatrix negativeMatrix = new ColorMatrix();
        negativeMatrix.set(NEGATIVE);
        ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(
                negativeMatrix);
        Bitmap rBitmap = sampleBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint();
        paint.setColorFilter(colorFilter);
        Canvas myCanvas = new Canvas(rBitmap);
        // Drawing the copy onto a canvas that wraps it, through the filter, rewrites its own
        // pixels in place.
        myCanvas.drawBitmap(rBitmap, 0, 0, paint);
        return rBitmap;
    }
    
    /*****************
     * Returns true if the google maps libaray available
     */
    public static boolean googleMapsLibraryAvailable()
    {
    	// The class lookup runs once per process, and either answer is cached in the static field,
    	// so a library that becomes present later is not noticed. Class.forName returns a class or
    	// throws, so reaching the if means true.
    	boolean available = false;
    	if(sGoogleMapsLibraryIsAvailable != null)
    	{
    		available = sGoogleMapsLibraryIsAvailable.booleanValue();
    	}
    	else
    	{
			try {
				if(Class.forName("com.google.android.maps.GeoPoint") != null)
				{
					available = true;
				}
			} catch (ClassNotFoundException exNoFound) 
			{
				available = false;
			}
			sGoogleMapsLibraryIsAvailable = available;
    	}
		
		
		return available;
    }
     
    public static String getFormattedDate(Date date){
    	return getFormattedDate(date.getTime());
    }
    /*****
     * given the time in milliseconds, return the date time as formatted string
     */
    public static String getFormattedDate(long time){
    	// Uses the default locale, time zone and date-time style, so the text varies with device
    	// settings. The Date overload throws on a null date.
    	DateFormat df = SimpleDateFormat.getDateTimeInstance();
 
        String formattedDate = df.format(time);	     			
    	return formattedDate;
    }
    
    /*****************
     * add the provided seconds to the Date
     */
    public static Date addSeconds(Date date, int seconds){
		// Calendar carries overflow into larger fields: 23:59:50 plus 15 seconds gives 00:00:05 on
		// the next day, and a negative count moves back in time.
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(Calendar.SECOND, seconds);
		Date newDate = c.getTime();
		return newDate;
    }
    
    //get screen width
    @SuppressLint("NewApi")
	public static int getScreenWidth(Activity context){
    	// For backwards compatibility, both the new getSize() method and the old deprecated getWidth() method are used
        @SuppressWarnings("deprecation")
        final int screenWidth;
	    // From API 13 (HONEYCOMB_MR2) the width comes from Display.getSize; older devices use the
	    // deprecated getWidth.
	    Point size = new Point();
	    WindowManager w = context.getWindowManager();

	    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2)
	    {
	        w.getDefaultDisplay().getSize(size);
	        screenWidth = size.x;
	    }
	    else
	    {
	        Display d = w.getDefaultDisplay();
	        screenWidth = d.getWidth();
	    }

	    return screenWidth;		
	}

	@SuppressLint("NewApi")
	public static int getScreenHeight(Activity context){
    	// Same version split as getScreenWidth, reading the height instead.
    	final int screenHeight;
    	Point size = new Point();
	    WindowManager w = context.getWindowManager();
	    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2)
	    {
	        w.getDefaultDisplay().getSize(size);

	        screenHeight = size.y;
	    }
	    else
	    {
	        Display d = w.getDefaultDisplay();
	        screenHeight = d.getHeight();
	    }

	    return screenHeight;		
	}
	
	public static String getDeviceUnqId(Context context){
		return Installation.id(context);
	}
	
	/**
	 * Gives the same 32-character lowercase hex as getMd5Hash, padding each byte by hand. If MD5
	 * is unavailable it prints the stack trace instead of logging and returns "".
	 */
	public static String md5(String s)
    {
        String returnVal = "";
        try
        {

            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i=0; i<messageDigest.length; i++)
            {
            	String h = Integer.toHexString(0xFF & messageDigest[i]);
                // toHexString drops leading zeros, so the byte 0x0a gives "a" and is padded to
                // "0a"; without the padding the hash would come out shorter.
                while (h.length() < 2)
                {
                	h = "0" + h;
                }
                hexString.append(h);  
            }  
            returnVal = hexString.toString();  
 
        }catch (NoSuchAlgorithmException e)
        {
              e.printStackTrace();
        }
         
        return returnVal;
    }
	
	
	/**
	 * Matches against the platform EMAIL_ADDRESS pattern. Null gives false, and surrounding spaces
	 * make the match fail because matches needs the whole string.
	 */
	public static final boolean isValidEmail(String email) {
	    if (email == null) {
	        return false;
	    }
	    return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	public static final String getListAsString(List<String> list) {
		return getListAsString(list, ",");
	}
	/**
	 * A delimiter goes before an element only when something has already been written, so an empty
	 * first element swallows one: ["a","b"] gives "a,b", but ["","b"] gives "b". A null list
	 * throws, and null elements print as "null".
	 */
	public static final String getListAsString(List<String> list, String delimiter) {
		StringBuilder sb = new StringBuilder();
		for (Object e : list) {
		    if (sb.length() > 0) {
		        sb.append(delimiter);
		    }
		    sb.append(e);
		}
		return sb.toString();
	}
	
	public static final String getEmptyOnNull(String value){
		String result = value;
		if(result == null){
			result = "";
		}
		return result;
	}
	
	public static final String getHostFromUrl(String url){
		String host = "";
		if(!isEmpty(url)){
			try {
				host = new URL(url).getHost();
			} catch (MalformedURLException ex) {
				logError("getHostFromUrl() , invalid url : ex ="+ex);
				host = "";
			}
		}
		return host;
	}
	
	/**
	 * The list must not be null, and neither may any element, because each one is unboxed.
	 */
	public static long[] converListToPrimArray(List<Long> longs){
		long[] ret = new long[longs.size()];
	    Iterator<Long> iterator = longs.iterator();
	    for (int i = 0; i < ret.length; i++){
	    	ret[i] = iterator.next().longValue();
	    }

	    return ret;
	}
	
	/**
	 * Parses the comma-joined value, removes the first matching entry and stages the rejoined text
	 * on editor; nothing is saved until the caller commits or applies. "3,5,7" minus "5" stages
	 * "3,7", and removing a value that is not present stages nothing.
	 */
	@SuppressWarnings("deprecation")
	public static void removeValFromListPrefs(String val, String prefKey, SharedPreferences pref, SharedPreferences.Editor editor){
		//read the list of currently saved ids
		String currentIdsList = pref.getString(prefKey, "");
		
		//transform the comma seperated values into array list
		ArrayList<String> currentIds = new ArrayList<String>(Arrays.asList(currentIdsList.split(","))); 
		
		//check current ids, don't remove if we don't have it
		if(!currentIds.contains(val)){
			//do nothing no val
		}else{
			currentIds.remove(val);
			
			//save to prefs
			editor.putString(prefKey, getListAsString(currentIds));
		}
	}
	
	/**
	 * An empty stored value splits into one empty entry, which getListAsString then skips: adding
	 * "5" to "" stages "5". Each call reads the saved preferences, not the editor. Two calls with
	 * no commit between them both start from the old value, and the later one wins.
	 */
	@SuppressWarnings("deprecation")
	public static void addValToListPrefs(String val, String prefKey, SharedPreferences pref, SharedPreferences.Editor editor){
		//read the list of currently saved ids
		String currentIdsList = pref.getString(prefKey, "");
		
		//transform the comma seperated values into array list
		ArrayList<String> currentIds = new ArrayList<String>(Arrays.asList(currentIdsList.split(","))); 
		
		//check current ids, don't add if we already have it
		if(!currentIds.contains(val)){
			currentIds.add(val);
			//save to prefs
			editor.putString(prefKey, getListAsString(currentIds));
		}else{
			//do nothing, already have it
		}
	}
	
	/**
	 * SharedPreferences has no double type, so the exact 64-bit pattern is stored as a long and
	 * rebuilt by getDoubleFromPrefs. val is unboxed and must not be null, and the caller commits
	 * the editor.
	 */
	public static void putDoubleToPrefs(String prefKey, Double val, SharedPreferences pref, SharedPreferences.Editor editor){
		editor.putLong(prefKey, Double.doubleToRawLongBits(val));
	}
	
	/**
	 * A missing key reads the default bits 0, which decode to 0.0. Any long stored under the key
	 * by other code is reinterpreted bit for bit.
	 */
	public static double getDoubleFromPrefs(String prefKey, SharedPreferences pref){
		return Double.longBitsToDouble(pref.getLong(prefKey, 0));
	}
	
	/**
	 * Cancels the notification this app posted under notifId; an id with nothing showing has no
	 * effect.
	 */
	public static void removeNotification(Context context, int notifId){
		NotificationManager notificationManager = 
		  (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(notifId);
	}
	
	public static void showNotification(Context context, int notifId, String title, int contentResourceId, boolean onGoing, PendingIntent pendingIntent, int smallNotifIconResourceId){
		Utils.showNotification(context, notifId, title, contentResourceId, onGoing, pendingIntent, smallNotifIconResourceId, null);
	}
	
	public static void showNotification(Context context, int notifId, String title, int contentResourceId, boolean onGoing, PendingIntent pendingIntent, int smallNotifIconResourceId, Bitmap largeIcon){
		showNotification(context, notifId, title, context.getResources().getString(contentResourceId), onGoing, pendingIntent, smallNotifIconResourceId, largeIcon);
	}
	
	public static void showNotification(Context context, int notifId, String title, String content, boolean onGoing, PendingIntent pendingIntent, int smallNotifIconResourceId){
		Utils.showNotification(context, notifId, title, content, onGoing, pendingIntent, smallNotifIconResourceId, null);
	}
	
	/**
	 * Posting under a notifId that is already shown replaces that notification. An ongoing
	 * notification cannot be swiped away and stays after a tap, while a normal one closes when
	 * tapped. A small icon id of 0 or less falls back to R.drawable.icon, so a small icon is
	 * always set.
	 */
	@SuppressWarnings("deprecation")
	public static void showNotification(Context context, int notifId, String title, String content, boolean onGoing, PendingIntent pendingIntent, int smallNotifIconResourceId, Bitmap largeIcon){ 
		NotificationManager notificationManager = 
			  (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		NotificationCompat.Builder builder =  
		      new NotificationCompat.Builder(context)
		      .setContentTitle(title)
		      .setContentText(content)
		      .setAutoCancel(!onGoing)
		      .setOngoing(onGoing);
		      
		//if tray icon was provided, we should set it too
		if(smallNotifIconResourceId > 0){
			builder.setSmallIcon(smallNotifIconResourceId);
		}else{
			 builder.setSmallIcon(R.drawable.icon);
		}
		//check if we got large icon
		if(largeIcon != null){
			builder.setLargeIcon(largeIcon);
		}
		//if we have pending intent, attach it
		if(pendingIntent != null){
			builder.setContentIntent(pendingIntent);
		}

		Notification noti = builder.build();
		notificationManager.notify(notifId, noti);		
	}
	
	/**
	 * Returns "" when the package is not found or has no versionName, so the result is never null.
	 */
	public static String getAppVersion(Context context){
		String versionNumber = "";
		
		try
		{
			String pkg = context.getPackageName();
		    versionNumber = context.getPackageManager().getPackageInfo(pkg, 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e){}
		
		if(versionNumber == null){
			versionNumber = "";
		}
		
		return versionNumber;
	}
	
    /**
     * Pins the activity to the orientation it has now while still letting the sensor turn it 180
     * degrees. Landscape stays in either landscape, and any other orientation becomes sensor
     * portrait.
     */
    public static void lockOrientation(Activity activity) {
        if(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }
	
	/**
	 * Any requested orientation other than SENSOR counts as locked, so an activity that has not
	 * requested SENSOR, through unlockOrientation or otherwise, reports true.
	 */
	public static boolean isOrientationLocked(Activity activity) {
		return activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR;		
	}
	
	/**
	 * Sets the SENSOR value that isOrientationLocked checks for.
	 */
	public static void unlockOrientation(Activity activity) {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}
	
	public static boolean isSystemOrientationLocked(Context context) {
		boolean isSystemRotationLocked=false;
		try{ 
	          
			//returns 0 or 1 according to rotation setting. 
			int currentRotationValue = Settings.System.getInt(context.getContentResolver(),Settings.System.ACCELEROMETER_ROTATION);

			// ACCELEROMETER_ROTATION is 1 when auto-rotate is on, so 0 or any other value counts
			// as locked. A missing setting is logged and reported as not locked.
			if(currentRotationValue != 1){
				//orientation is locked
				isSystemRotationLocked = true; 
			}else{
				isSystemRotationLocked = false;
			}
	    }   
	    catch( Settings.SettingNotFoundException e ) { 
	        logError("Could not read rotation setting from device");
	            
	    } 
		return isSystemRotationLocked;
	}
	
	/**
	 * Upper-cases the first character and lower-cases the rest in the default locale, so "hELLO
	 * wORLD" gives "Hello world". Null and "" come back unchanged.
	 */
	public static String capitalizeFirstLetter(String text){
		String capitalized = text;
		if(capitalized != null && capitalized.length() > 0){
			capitalized = text.substring(0, 1).toUpperCase();
			if(text.length() > 1){
				capitalized += text.substring(1).toLowerCase();
			}
		}
		return capitalized;
	}
	
}
