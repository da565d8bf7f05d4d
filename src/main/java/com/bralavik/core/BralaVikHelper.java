package com.bralavik.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.view.Gravity;
import android.webkit.CookieManager;

import com.bralavik.core.activities.VideoActivity;
import com.bralavik.core.activityHelper.DialogWithWebPage;
import com.bralavik.core.audioPlayer.ABAudioPlayer;
import com.bralavik.core.dataAccess.AppDetailsDownloader;
import com.bralavik.core.type.AppDetails;
import com.bralavik.core.utilType.ABBase;
import com.bralavik.core.utilType.ABImage;
import com.bralavik.core.utilType.ABURLRequest;
import com.bralavik.core.utilType.AppConfigurationBase;
import com.bralavik.core.utilType.AppConfigurationSimple;
import com.bralavik.core.utils.ABFileDownloader;
import com.bralavik.core.utils.ABFileUtils;
import com.bralavik.core.utils.DiskCacheIndex;
import com.bralavik.core.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BralaVik helper that provides base functionality for getting BralaVik HTML content,
 * Application details and handling App Baker Custom URL protocol
 */
public class BralaVikHelper extends ABBase{
    private Context mContext;
	private AppConfigurationBase mAppConfiguration;
	private AppDetailsDownloader mAppDetailsDownloader;
	private boolean mSkipAppVersionCheck = false; 
	private final static boolean DEBUG_LOGGING_ENABLED = true;
	private ABFileDownloader.DownloadFileTask mExtFileDownloader = null;
    
	

	public BralaVikHelper(Context context){
	    this(context, null);
	}
	
	public BralaVikHelper(Context context, AppConfigurationBase appConfiguration){
	    mContext = context;
	    mAppConfiguration = appConfiguration;
	    if (mAppConfiguration != null && !mAppConfiguration.isAppReadyToSubmit()){
	        //Version check stays enabled for apps that are not ready to submit
	        mSkipAppVersionCheck = false;
	    }
	}
	
	
	protected Context getCurrentActivity(){
        return mContext;
    }
	
	public void setAppConfiguration(AppConfigurationBase appConfiguration){
	    mAppConfiguration = appConfiguration;
	}
	
	
	public void gotoApp(int appId, AppConfigurationBase callerAppConfiguration, final LoadingDialog loadingDialog) {
	    gotoApp(appId, callerAppConfiguration, loadingDialog, true);
	}
	
	public void gotoApp(int appId, final AppConfigurationBase callerAppConfiguration, final LoadingDialog loadingDialog, final boolean useDiskCache) {
	    //Download the App Details for the linked application
	    AppDetailsDownloader.OnCompleteListener onCompleteListener = new AppDetailsDownloader.OnCompleteListener(){
            @Override
            public void onComplete(ArrayList<AppDetails> appDetails) {
                logMsg("gotoApp(). onComplete called");
                
                //TODO: if no internet-connection, check if details are in cached folder and only display a message that there is no internet connection
                //if possible launch the app from cache
                
                //TODO: if no app details were found (i.e. they were deleted or they never existed) removed link and show message to user that the app details could not be loaded, maybe the app was deleted
                if (loadingDialog != null) loadingDialog.hideProgressDialog();
                // Only a reply with exactly one entry counts as success; an empty list, null or
                // more than one entry all show the could-not-load error.
                if (appDetails != null && appDetails.size() == 1){
                    //Create a copy of the caller configuration that holds the downloaded app details
                    AppConfigurationSimple newAppConfiguration = new AppConfigurationSimple(callerAppConfiguration, mContext);
                    AppDetails appDetailsItem = appDetails.get(0);
                    newAppConfiguration.setAppId(appDetailsItem.appId);
                    newAppConfiguration.setAppTitle(appDetailsItem.title);
                    // Color.parseColor throws IllegalArgumentException when the stored hex value
                    // is empty or malformed, and nothing here catches it.
                    newAppConfiguration.setAppTitleColor(Color.parseColor("#" + appDetailsItem.titleColor));
                    newAppConfiguration.setAppTitleBgColor(Color.parseColor("#" + appDetailsItem.titleBgColor));
                    logMsg("setAppTitleBgColor=" + appDetailsItem.titleBgColor);
                    if(appDetailsItem.splashImage != null && !appDetailsItem.splashImage.equals("")){
                        newAppConfiguration.setAppSplashScreen(new ABImage(appDetailsItem.splashImage, true, newAppConfiguration));
                    }
                    if(appDetailsItem.icon != null && !appDetailsItem.icon.equals("")){
                        newAppConfiguration.setAppIcon(new ABImage(appDetailsItem.icon, true, newAppConfiguration));
                    }
                    
                    //LAUNCH NEW APP
                    Intent intent = new Intent(mContext, getAppActivityFromConfigClass());
                    intent.putExtra(AppActivityFromConfig.BUNDLE_KEY_APP_CONFIG, newAppConfiguration);
                    intent.putExtra(AppActivityFromConfig.BUNDLE_KEY_USE_DISK_CACHE, useDiskCache);
                    mContext.startActivity(intent);
                    
                }else{
                    logError("gotoApp(). did not manage to retrieve app details for app " + appId);
                    Utils.showError(mContext, mContext.getResources().getString(R.string.couldNotLoadApp));
                }
            }
	    	        
	    };

	    int[] appIds = {appId}; 
	    // The app details are cached per linked app id in app data storage as appDetails.json.
	    mAppDetailsDownloader = new AppDetailsDownloader(mContext, mAppConfiguration, appIds, useDiskCache, ABFileUtils.getAbsoluteFile(mContext, ABFileUtils.getBundleFile("appDetails.json", appId), ABFileUtils.FileStorage.DATA), onCompleteListener);
	    // The dialog is shown before the download starts, and onComplete hides it whether or not
	    // the download succeeded.
	    if (loadingDialog != null) loadingDialog.showProgressDialog();
        logMsg("Going to start Async task AppDetailsDownloader");
        mAppDetailsDownloader.startDownload();
		
    }
	
	public boolean handleCustomUrl(String url){
	    
	    return this.handleCustomUrl(url, mAppConfiguration, null);    
	}

	public boolean handleCustomUrl(String url, AppConfigurationBase appConfiguration, LoadingDialog loadingDialog){
	    return this.handleCustomUrl(url, appConfiguration, loadingDialog, null);
	}

	public boolean handleCustomUrl(String url, AppConfigurationBase appConfiguration, LoadingDialog loadingDialog, JSONObject jActionParams){
	    String[] aParams;
        boolean bSuccess = false;
        if(!url.trim().toLowerCase().startsWith("tt://custom/") && !url.trim().toLowerCase().startsWith("tt://customurl/")){
            if(url.startsWith("mailto:") ){
                openEmailClient(url);
                bSuccess = true;
            }else if(url.startsWith("tel:")){
                openPhone(url);
                bSuccess = true;
            }else if(url.startsWith("rtsp:")){
                playVideo(url.trim());
                bSuccess = true;
            }else if (url.startsWith("sms:")){
                //sms:5556;body=hello%20there
                aParams = url.split(":", 2);
                if(aParams.length >= 2){
                    String smsNumber = null, smsBody = null;   
                    aParams = aParams[1].split(";"); //5556;body=hello%20there
                    String[] aParamPair;
                    smsNumber = aParams[0];
                    // The loop starts at index 0, which is the phone number, and stops at the
                    // first "body=" pair; the body is percent-decoded.
                    for(int i=0; i< aParams.length; i++){
                        aParamPair = aParams[i].split("=", 2);
                        if( aParamPair.length >= 2 && aParamPair[0].equalsIgnoreCase("body")){
                            smsBody = Uri.decode(aParamPair[1]);
                            break;
                        }
                    }
                    openSms(smsNumber, smsBody);
                }
               
                // Returns true even when the sms URL has no ":" part and nothing is opened.
                bSuccess = true;
            }else if (url.startsWith("targetblank:") ) {
            
                String page = url.replace("targetblank://", "");
                openExternalUrl(page);
                bSuccess = true;
            } 
        }else{
            aParams = url.split("/");
            // A tt://custom/mailto:... link with no "/" after the address has only 4 parts
            if (aParams.length >= 5 || (aParams.length == 4 && aParams[3].toLowerCase().matches("mailto:.+"))){
                String action = aParams[3].toLowerCase();
                if (action.equals("launchmultiapp")){
                    //launchMultiApp/78/
                    logMsg("handleCustomUrl(), AppId=" + aParams[4]);
                    if (Utils.isInteger(aParams[4])){
                        bSuccess = true;
                        int nApp = Utils.getInteger(aParams[4]);
                        gotoApp(nApp, appConfiguration, loadingDialog);
                    }else{
                        logMsg("handleCustomUrl(), AppId is NOT integer");
                    }
                }else if (action.equals("playvideo")){
                    bSuccess = true;
                    String videoLink = aParams[4];
                    // A video URL holds "/" itself, so the pieces after index 4 are joined back
                    // together with "/".
                    for (int i=5; i < aParams.length; i++){
                        videoLink += "/" + aParams[i]; 
                    }
                    playVideo(videoLink.trim());
                }else if(action.equals("playaudio")){
                    // Expects exactly 7 parts; the audio URL and title are escaped so that they
                    // hold no "/". Any other count returns false.
                    if(aParams.length == 7){
                        //Expected aParams: [0]="tt:", [1]="", [2]="custom", [3]="playAudio", [4]=1 , [5]=url-aac-or-mp3-encoded, [6]=audio-title 
                        bSuccess = true;
                        boolean bIsStream = false;
                        String sIsStream = aParams[4];
                        String sAudioUrl = Utils.unescapeABParam(aParams[5], true);
                        String sAudioTitle =  Utils.unescapeABParam(aParams[6], true);
                        
                        sAudioUrl = Utils.getBralaVikUrl(sAudioUrl, appConfiguration);
                        
                        // Only the value "1" marks a stream; any other value plays the audio as a
                        // song.
                        if (sIsStream.equals("1")){
                            bIsStream = true;
                        }
                        playAudio(bIsStream, sAudioUrl.trim(), sAudioTitle);
                    }
                }else if (action.equals("startappormarket")){
                    startAppOrMarket(aParams[4]);
                    bSuccess = true;
                }else if (action.equals("dialogwebpage")){
                    String page = aParams[4];
                    for (int i=5; i < aParams.length; i++){
                        page += "/" + aParams[i]; 
                    }
                    // The cast requires the helper to be built with an Activity context for
                    // dialogwebpage links.
                    DialogWithWebPage dialog = new DialogWithWebPage((Activity) mContext, this);
                    dialog.show(page);
                    bSuccess = true;
                }else if (action.equals("mailto:")){
                    String emailAddress = aParams[4];
                    for (int i=5; i < aParams.length; i++){
                        // Unlike the video and page cases, the parts are joined without "/".
                        emailAddress += aParams[i];
                    }
                    openEmailClient("mailto:" + emailAddress);
                    bSuccess = true;
                }
                else if(action.startsWith("mailto:")){
                    //tt://custom/mailto:your@email.com&body=This is some message body with an = sign
                    String sUrlStrip = url.replace("tt://custom/","");
                    sUrlStrip = sUrlStrip.replace("tt://customUrl/","");
                    
                    String[] aMailToUrlParts = sUrlStrip.split("&body=");
                    if(aMailToUrlParts.length == 2){
                        //Encode "=" characters in body so that body will not be truncated when "=" is encountered
                        aMailToUrlParts[1] = aMailToUrlParts[1].replace("=", "_AB_NQ_EQUALS_SIGN_AB_");
                        // MailTo reads the body only from the query, which starts at "?"
                        aMailToUrlParts[0] += aMailToUrlParts[0].contains("?") ? "&body=" : "?body=";
                        aMailToUrlParts[0] += Utils.encodeURLParam(aMailToUrlParts[1]);
                        openEmailClient(aMailToUrlParts[0]);
                    }
                    // Returns true even when the link has no "&body=" part and no mail client is
                    // opened.
                    bSuccess = true;
                }
                
                else if(action.startsWith("http:") || action.startsWith("https:")){
                    //Launch external URL
                    String sUrlStrip = url.replace("tt://custom/","");
                    //account also for custom Url schemes now that also use customUrl/ as protocol
                    sUrlStrip = sUrlStrip.replace("tt://customUrl/","");

                    openExternalUrl(sUrlStrip);
                    bSuccess = true;
                }
            }
        }
        return bSuccess;
	}
	
	private void openExternalUrl(String url){
	    Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // An ACTION_VIEW intent is started only when at least one activity can handle it, so
        // startActivity never throws ActivityNotFoundException here.
        List<ResolveInfo> activities = mContext.getPackageManager().queryIntentActivities(intent, 0);
        if (activities.size() > 0) {
            mContext.startActivity(intent);
        } else{
            logError("openExternalUrl(). Could not start intent " + url);
        }
	    
	}
	
	private void startAppOrMarket(String packageName){
	    // getLaunchIntentForPackage returns null when the package is not installed or has no
	    // launcher activity.
	    Intent launchIntent = mContext.getPackageManager().getLaunchIntentForPackage(packageName);
		if (launchIntent != null) {
			mContext.startActivity(launchIntent);
		}else{
		    //App is not installed, open its market page
		    Intent intent = new Intent(Intent.ACTION_VIEW);
            String intentUrl = "market://details?id=" + packageName; 
            intent.setData(Uri.parse(intentUrl));
            List<ResolveInfo> activities = mContext.getPackageManager().queryIntentActivities(intent, 0);
            if (activities.size() > 0) {
                mContext.startActivity(intent);
            } else{
                logError("startAppOrMarket(). Could not start intent " + intentUrl);
            }
		}
	    
	}
	
	private void openPhone(String phoneUrl){
	    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(phoneUrl));
	    List<ResolveInfo> activities = mContext.getPackageManager().queryIntentActivities(intent, 0);
        if (activities.size() > 0) {
            mContext.startActivity(intent);
        }
	}
	
	private void openSms(String smsNumber, String smsBody){
	    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("sms", smsNumber, null));
        intent.putExtra("sms_body", smsBody);
        List<ResolveInfo> activities = mContext.getPackageManager().queryIntentActivities(intent, 0);
        if (activities.size() > 0) {
            mContext.startActivity(intent);
        }
	}
	
	
	
	private void openEmailClient(String protocol){
        //TODO: fix multiple recipients using "to" "cc", "Bcc" and test sending with " and ' 
	    MailTo oMailTo = MailTo.parse(protocol);
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		// Only the "to" field is used as a single recipient; it is not split on commas.
		String[] recipients = new String[]{oMailTo.getTo()};
		
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
		
		if (oMailTo.getBody() != null) {
		    String sEmailBody = oMailTo.getBody(); 
		    //Restore "=" signs that might have existed in original body text
		    sEmailBody = sEmailBody.replace("_AB_NQ_EQUALS_SIGN_AB_", "=");
		    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, sEmailBody);
		}
		if (oMailTo.getSubject() != null) emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, oMailTo.getSubject());
		if (oMailTo.getCc() != null) emailIntent.putExtra(android.content.Intent.EXTRA_CC, new String[]{oMailTo.getCc()});
		emailIntent.setType("message/rfc822");
		List<ResolveInfo> activities = mContext.getPackageManager().queryIntentActivities(emailIntent, 0);
		if (activities.size() > 0) {
			mContext.startActivity(emailIntent);
		}

	}
	
	private ABAudioPlayer mAudioPlayer = null;
	public void setAudioPlayer(ABAudioPlayer audioPlayer){
	    mAudioPlayer = audioPlayer;
	}
	
	/**
	 * Start playing an audio file
	 * @return true if an audio player was available to play the audio
	 */
	public boolean playAudio(boolean bIsStream, String sAudioUrl, String sAudioTitle){
	    ABAudioPlayer.AudioType audioType;
	    ABAudioPlayer.AudioFormat audioFormat;
	    boolean success = false;
	    if (mAudioPlayer != null){
    	    //A stream is played as aac, anything else as mp3
    	    if(bIsStream){
    	        audioType = ABAudioPlayer.AudioType.STREAM;
    	        audioFormat = ABAudioPlayer.AudioFormat.AAC;
    	    }else{
    	        audioType = ABAudioPlayer.AudioType.SONG;
    	        audioFormat = ABAudioPlayer.AudioFormat.MP3;
    	    }
    	    
    	    logMsg("Start playing audio, isStream:" + bIsStream + ", url:" + sAudioUrl);
    	    mAudioPlayer.play(audioType, audioFormat, sAudioUrl, sAudioTitle);
    	    success = true;
	    }
	    return success;
	}
	
	private void playVideo(String sVideoUrl){
    		if (sVideoUrl != null && !sVideoUrl.equals("")){
    		    
    		    //Stop playing audio before showing the video
    	        if(mAudioPlayer != null ) mAudioPlayer.stop();
    	        
    		    if (isYoutubeVideo(sVideoUrl)){
    		        playYoutubeVideo(sVideoUrl); 
    		    }else{
    		        //Play a non-Youtube video in the default video player
                    logMsg("Going to show video :" + sVideoUrl);
                    Intent videosIntent = new Intent(mContext, VideoActivity.class );
                    videosIntent.putExtra("VIDEO_URL", sVideoUrl);
                    mContext.startActivity(videosIntent);
                    
    		    }
            }
    }
	
	public void playYoutubeVideo(String videoUrl){
	    //Launch video into the YouTube app if installed, otherwise into the default browser
	    String youtubeVideoId = Uri.parse(videoUrl).getQueryParameter("v");
	    if (youtubeVideoId != null && !youtubeVideoId.equals("")){
	        PackageManager packageManager = mContext.getPackageManager();
	        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + youtubeVideoId));
	        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	        boolean youtubeAppIsInstalled = false;
	        if (list.size() > 0) {
	            youtubeAppIsInstalled = true;
	        }
	        if (youtubeAppIsInstalled){
	            //YouTube app is installed, launch play video intent
	            mContext.startActivity(intent);
	        }else {
	            //YouTube app is NOT installed, open in default browser
	            logMsg("No youtube app is installed, just send the action view intent");
	            mContext.startActivity(new Intent(
	                       Intent.ACTION_VIEW,
	                       Uri.parse("http://www.youtube.com/watch?v=" + youtubeVideoId)));
	        }

	    }
	    
	}

	public boolean isYoutubeVideo(String videoUrl){
	      boolean isYoutube = false;
	      if (videoUrl.toLowerCase(Locale.US).indexOf("http://youtube.com/watch?v=") ==0 || videoUrl.toLowerCase(Locale.US).indexOf("http://www.youtube.com/watch?v=") ==0){
	          isYoutube = true;
	      }
	      return isYoutube;
	}

	/**
	 * Show a pdf document in a new window, if cacheSec > 0 then this file must be cached on disk as a cache file
	 * @param sPdfUrl
	 * @param cacheSec
	 */
    public void showPdf(String sPdfUrl, int cacheSec){
	    this.showExternalFile(sPdfUrl, "pdf", "application/pdf", cacheSec);
	    
	}
    
    
    /**
     * Download an external http file from server and show it to the user
     * @param url - url of file to download
     * @param fileExt - i.e "pdf"
     * @param mimeType - i.e. "application/pdf"
     * @param cacheSec: if > 0 then the file is cached
     */
    public void showExternalFile(String url, final String fileExt, final String mimeType, final int cacheSec){
         //Encode spaces in the url
         final String sUrl = url.replace(" ", "%20");
         
         if (ABFileUtils.isExtStorageWritable()){
             
             final ProgressDialog loadingDialog = new ProgressDialog(mContext);
             loadingDialog.setMessage(mContext.getResources().getText(R.string.downloading));
             loadingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
             loadingDialog.setProgress(0);
             loadingDialog.setMax(100);
             loadingDialog.getWindow().setGravity(Gravity.BOTTOM);
             // Cancelling the dialog calls abCancel on the running task; onComplete then gets
             // cancelled=true and shows no error.
             loadingDialog.setCancelable(true); //If TRUE user can cancel download
             
             //If user cancels then we want to cancel the asyncDownloader thread, using the cancel method is not enough, we need to call a custom cancel (abCancel)
             loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
                 @Override
                 public void onCancel(DialogInterface dialog) {
                     if (mExtFileDownloader != null){
                         mExtFileDownloader.abCancel();
                     }
                 }
                 }
             );
             loadingDialog.show();
             
             //PERFORM DOWNLOAD AND UPDATE PROGRESS ACCORDINGLY
             ABFileDownloader fileDownloader = ABFileDownloader.getFileDownloader();
             final DiskCacheIndex diskCache = DiskCacheIndex.getCacheIndex(mContext, ABFileUtils.FileStorage.EXT_CACHE);
             final String cacheFile = ABFileUtils.getCacheFileNameForUrl(sUrl, fileExt);
             // Deleting an expired entry before the name is resolved makes the downloader fetch a
             // fresh copy instead of reusing stale cached data.
             diskCache.deleteFileIfExpired(cacheFile);
             final String diskCacheFile = diskCache.getAbsCacheFileName(cacheFile); 
             
             ABURLRequest request = new ABURLRequest(sUrl);
             
             //Send the cookies of the url along with the request
             CookieManager cookieManager = CookieManager.getInstance();
             try {
                 // Cookies are looked up for the URL itself, so the request carries the cookies set
                 // for that URL; a malformed URL just sends none.
                 String curCookies = cookieManager.getCookie(new URL(sUrl).toString());
                 request.setCookies(curCookies);
             } catch (MalformedURLException e) {
                 logError("showExternalFile(). MalformedURLException ex:" + e.getMessage());
             }
             
             //TODO: Fix: should make the download or at least the onPostExecute method wait for the progress dialog to be initialized, otherwise .show of the dialog might occur after onPostExecute has performed a load of the dialog.
             mExtFileDownloader = fileDownloader.downloadUsingDiskCache(request, diskCacheFile, new ABFileDownloader.OnDownloadToDiskCompleteListener(){
                 @Override
                 public void onComplete(boolean success, String fileName, boolean cancelled) {
                     // Cleared first so that a later cancel of the dialog does not call abCancel
                     // on a task that has finished.
                     mExtFileDownloader = null;
                     loadingDialog.dismiss();
                     if (success){
                         //Cache the file locally
                         if (cacheSec > 0) diskCache.put(cacheFile, cacheSec);
                         
                         //Launch file viewer
                         File file = new File(fileName);
                         Uri path = Uri.fromFile(file);
                         Intent intent = new Intent(Intent.ACTION_VIEW);
                         intent.setDataAndType(path, mimeType);
                         PackageManager packageManager = mContext.getPackageManager();
                         List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0); 
                         
                         boolean appIsInstalled = false;
                         if (list.size() > 0) {
                             appIsInstalled = true;
                         }
                                 
                         if (appIsInstalled){
                             mContext.startActivity(intent);
                         }else{
                             //Notify user that there is no app to open the file
                             Utils.showError(mContext, R.string.extFile_no_app_found);
                         }
                         
                     }else{
                         if (!cancelled){
                             Utils.showError(mContext, R.string.download_file_error); //If not cancelled show error message otherwise nothing
                         }
                     }
                 }
             }, new ABFileDownloader.OnProgessUpdateListener(){
                 @Override
                 public void onProgressUpdate(int progress) {
                     loadingDialog.setProgress(progress);
                 }
             });
         }else{
             Utils.showError(mContext, R.string.ext_storage_not_available);
         }
     }
    
	
	/**
	 * Retrieve url of starting page which is basically based on app ID and some extra params depending on app/build type
	 * @return
	 */
	public String getStartPageUrl(){
	    // Example: app id 78 gives "/en/mobile_view/?AppId=78&for_app=1" before
	    // Utils.getBralaVikUrl adds the host.
	    String url = "/en/mobile_view/?AppId=" + mAppConfiguration.getAppId() + "&for_app=1";
	    if (mAppConfiguration.serveUnpublishedData()){
	        //It is a request of an unpublished app, add url params to isntruct server to serve the unpublished view
	        url += "&app_mode=UNPUBLISHED&guest_user_id=" + mAppConfiguration.getABGuestUserId() + "&guest_user_login=" + Utils.encodeURLParam(mAppConfiguration.getABGuestUserLogin());
	        url = Utils.getBralaVikUrl(url, mAppConfiguration, true);
	    }else{
	        url = Utils.getBralaVikUrl(url, mAppConfiguration);
	    }
	    return url;
	}
	
	/**
	 * This function handles downloading the latest server version, checking if it is different from what is saved locally
	 * and return the appropriate HTML for the starting page
	 * @param startPageUrl
	 * @param performFullReload if true then localhtml copy is immediately marked as out of date and a remote copy is downloaded and stored
	 * @return The start page html together with the app version in use
	 */
	public StartPageAppResult getStartPage(String startPageUrl, boolean performFullReload){
	    //Check to see if there is a new version to download, if there is, replace it with the new one
        //STEPS: 
        // 1. Download CURRENT version of files from server. If network not available, download locally stored version.
        // 2. Get a local copy of the app version if available, if remote returned data successfully then save the downloaded remote version to disk, as new the CURRENT version again.
	    StartPageAppResult startPageResult = null;
	    // The cache file name is built from the whole start page URL, so another app id or another
	    // guest user gets its own cached page.
	    String startPageFile = ABFileUtils.getCacheFileNameForUrl(startPageUrl);
        String startPageHtml = null;
        boolean downloadRemoteCopy = false;
        AppVersion currentAppVersion = null;
        AppVersion savedAppVersion = null;
        AppVersion latestRemoteAppVersion = null;
        
        startPageResult = new StartPageAppResult();
        startPageResult.versionChanged = false;
        
        savedAppVersion = this.getSavedAppVersion(); //We get the version saved locally
        
	    if (Utils.isConnected(mContext)){
            //We first check if there is an internet connection and if yes we proceed on checking with server if there is a more recent version
	        if (mSkipAppVersionCheck && savedAppVersion != null){
                latestRemoteAppVersion = null;
                logWarning("getStartPage, SKIPPING VERSION CHECK!, in DEBUG MODE");
            }else{
                //CHECK FOR LATEST VERSION FROM SERVER
                latestRemoteAppVersion = getLatestAppVersion();
                if (latestRemoteAppVersion != null){
                    currentAppVersion = latestRemoteAppVersion;
                }    
            }
        }
	    // When no server version was read, the saved version becomes the current one; if neither
	    // exists, currentAppVersion stays null and the result's isValid() returns false.
	    if (latestRemoteAppVersion == null && savedAppVersion != null) {
	        //We either have no internet connection or couldn't get latest app version from server, but we have a locally saved version, and hence we set that as the current version to use
	        currentAppVersion = savedAppVersion;
	    }

	    //FORCE RELOAD: THIS IS ONLY FOR SITUATIONS THAT A USER WANTS TO FORCE A REFRESH, NO OFTEN USED
	    if (performFullReload){
	        downloadRemoteCopy = true;
	    }
	    //COMPARE LOCAL VERSION WITH REMOTE VERSION
	    if (savedAppVersion == null){
	        downloadRemoteCopy = true;
	        logWarning("No saved app version, going to update from server (if there is a valid internet connection");
	    }else if (savedAppVersion != null && latestRemoteAppVersion != null){
            // Only androidCalcVersion decides whether the cached start page is out of date;
            // parseAppVerJson turns a null value into "", so this comparison never sees null.
            if (!(savedAppVersion.androidCalcVersion).equals(latestRemoteAppVersion.androidCalcVersion)){
                downloadRemoteCopy = true;
                logWarning("Saved App version different from the one from server, going to update from server");
            }else{
                logMsg("Saved App version (" + savedAppVersion.androidCalcVersion + ") same as the one from server (" + latestRemoteAppVersion.androidCalcVersion + "), No need to update from server");
            }
        }
	    
	    //AT THIS POINT: the states of variables are as follows:
	    // 1. currentAppVersion is the app version we'll use to retrieve content, it is either latestRemoteAppVersion or savedAppVersion (depending on remote server availability)
	    // 2. downloadRemoteCopy might be true if we have an internet connection and a new app version is available onSERVER

        if (!downloadRemoteCopy || !Utils.isConnected(mContext)){
            //We don't want to download a new version or we don't have an internet connection to do so. 
            if (!cacheFileExists(startPageFile) ){
                //There is no saved file on disk of the Html, we want to display HTML from latest remote copy if possible
                downloadRemoteCopy = true; 
            }else{
                //We READ HTML FROM LOCALLY SAVED CONTENT
                startPageHtml = readCacheFile(startPageFile);
            }
        }

        // Covers the case where a saved copy existed but reading it returned null, so a remote
        // copy is fetched whenever one can be.
        if (startPageHtml == null) downloadRemoteCopy = true;

        //We DOWNLOAD LATEST version of the start page (if network available)
        if (downloadRemoteCopy && Utils.isConnected(mContext)){
            startPageHtml = Utils.httpGet(startPageUrl);
            // versionChanged is set as soon as a download is tried, even if it then returns null.
            startPageResult.versionChanged = true;
            if (startPageHtml != null){
                //SAVE PAGE ON DISK for next time
                saveCacheFile(startPageFile, startPageHtml);
                // The version JSON is saved only after the page itself is saved, so the saved
                // version never points to a page that was not stored.
                if (latestRemoteAppVersion != null && latestRemoteAppVersion.serverJsonResponse != null){
                    saveCacheFile(ABFileUtils.getCacheFileNameForUrl(getAppVersionUrl()), latestRemoteAppVersion.serverJsonResponse);    
                }
                
            }else{
                logError("getStartPageHTML, Unable to get remote data from server, there was a problem reading the remote content");
                // the saved copy, if any, is shown with the version it was saved with
                if (cacheFileExists(startPageFile)){
                    startPageHtml = readCacheFile(startPageFile);
                    if (savedAppVersion != null) currentAppVersion = savedAppVersion;
                }
            }
        }else if (downloadRemoteCopy){
            logError("getStartPageHTML, Cannot update from server, there is no internet connection");
        }
        
        startPageResult.startPageHtml = startPageHtml;
    	startPageResult.appVersion = currentAppVersion;
    	return startPageResult;
	       
	}
	
	/**
	 * 
	 * @return Url to download app version
	 */
	private String getAppVersionUrl(){
	    // The cache file name of the version JSON comes from this URL, so both the read in
	    // getSavedAppVersion and the write in getStartPage must use this method.
	    String versionUrl = "/simulator/get_app_ver.cfm?app_id=" + mAppConfiguration.getAppId();
	    if (mAppConfiguration.serveUnpublishedData()){
	        versionUrl = Utils.getBralaVikUrl(versionUrl, mAppConfiguration, true, true);
	    }else{
	        versionUrl = Utils.getBralaVikUrl(versionUrl, mAppConfiguration);
	    }
	    return versionUrl;
	}
	
	/**
	 * 
	 * @return The version of the app as saved in local cache. If no version is current saved it returns null. If it is called from the main thread it may cause the thread to block as it performs an IO operation, it is advised to call it from a non-main thread wehen this may be the case. 
	 */
	private AppVersion getSavedAppVersion(){
	    AppVersion appVersion = null;
        
        String versionUrl = getAppVersionUrl();
        String versionCacheFile = ABFileUtils.getCacheFileNameForUrl(versionUrl);
        
        //Read cached file first
        String savedJson = null;
        // Returns null when no version file is cached or when its content cannot be parsed.
        if (cacheFileExists(versionCacheFile)){
            savedJson = readCacheFile(versionCacheFile);
            appVersion = parseAppVerJson(savedJson);
        }
	    
	    return appVersion;
	}
	
    protected Class getAppActivityFromConfigClass() {
        return AppActivityFromConfig.class;
    }   
    /**
     * 
     * @return The latest app version information downloaded from server or null if version could not be retieved
     */
	public AppVersion getLatestAppVersion(){
	    AppVersion appVersion = null;
	    if (Utils.isConnected(mContext)){
            String resultJson = null;
            resultJson = Utils.httpGet(getAppVersionUrl());
            if(resultJson != null){
                appVersion = parseAppVerJson(resultJson);
            }else{
                logError("[getLatestAppVersion] there was a network connection problem while trying to retrieve latest app version");
            }
        }
	    return appVersion;
	}
	
	/**
	 * Parse the json text received from the server to extract out and return the AppVersion object data
	 * @param appVerJson
	 * @return Valid AppVersion object or null if the parse was unsuccesfull or the AppVersion information could not be retrieved for some reason 
	 */
	private AppVersion parseAppVerJson(String appVerJson){
	    AppVersion appVersion = null;
	    if (appVerJson != null && !appVerJson.equals("")){
            String errorMsg = "";
            JSONObject jocMyData;
            try {
                jocMyData = new JSONObject(appVerJson);
            } catch (JSONException ex) {
                jocMyData = null;
                this.logError("[parseAppVerJson]. An exception occurred while decoding json exception: " + ex.getMessage() + ". JSON= " + appVerJson);
            }
            // A reply counts only when SUCCESS is true, "result" is present and "errorMsg" is
            // empty; every other case returns null.
            if (jocMyData != null && Utils.getJsonBooleanVal(jocMyData,"SUCCESS")){
                JSONObject jocResult = Utils.getJsonObjectVal(jocMyData, "result");
                if (jocResult != null){
                    errorMsg = Utils.getJsonStringVal(jocResult, "errorMsg");
                    if (errorMsg != null && !errorMsg.equals("")) {
                        this.logError("[parseAppVerJson]. Error from server while retrieving getAppVersion: " + errorMsg);
                    }else{
                        //appVerJson is a json result structured in the format expected so we parse it to load our AppVersion object
                        appVersion = new AppVersion();
                        appVersion.appVersion = Utils.getJsonStringVal(jocResult, "appVersion");
                        appVersion.jsVersion = Utils.getJsonStringVal(jocResult, "jsVersion");
                        appVersion.calcVersion = Utils.getJsonStringVal(jocResult, "calcVersion");
                        appVersion.androidCalcVersion = Utils.getJsonStringVal(jocResult, "androidCalcVersion");
                        appVersion.serverJsonResponse = appVerJson;
                        if (appVersion.androidCalcVersion == null) appVersion.androidCalcVersion = ""; //If version is null then make it ""
                    }
                }
            }
        }else{
            this.logError("[parseAppVerJson]. The string to parse is empty or null");
        }
	    return appVersion;
	}
	
    private boolean cacheFileExists(String fileName){
        // All cache helpers work under the app's internal files directory; the names come from
        // getCacheFileNameForUrl.
        return ABFileUtils.fileExists(mContext.getFilesDir() + File.separator + fileName);
    }
    
    private String readCacheFile(String fileName){
        return ABFileUtils.readFileContents(mContext.getFilesDir() + File.separator + fileName);
    }
    
    /**
     * Returns false on IOException instead of throwing; getStartPage ignores the result, so a
     * failed save only means the page is fetched again next time.
     */
    private boolean saveCacheFile(String fileName, String fileContent) {
        boolean success;
        try {
            ABFileUtils.saveToFile(mContext.getFilesDir() + File.separator + fileName, fileContent);
            success = true;
        } catch (IOException ex) {
            logError("saveCacheFile. An error occurred while saving to file: " + fileName + ". Exception:" + ex.getMessage());
            success = false;
        }
        return success;
    }
	
	public class StartPageAppResult{
	    public String startPageHtml = null;
        public AppVersion appVersion = null;
        public boolean versionChanged = false;
        public boolean isValid(){
            // A result is usable only when both the HTML and a version are set; offline with an
            // empty cache both are null.
            return (startPageHtml != null && appVersion != null);
        }
    }
	
	public class AppVersion{
        /**
         * Official App version to display in Stores
         */
        public String appVersion = null;
        /**
         * Version of the app js files
         */
        public String jsVersion = null;
        /**
         * Version of the App in String Format, can be used for calculations
         */
        public String calcVersion = null;
        /**
         * Version of the App in String Format, can be used for calculations inside android
         */
        public String androidCalcVersion = null;
        
        public String serverJsonResponse = null; //The original json response that the server used to generate app version from. This is saved locally as it can be used for validations and version checks.
    }
	
	@Override
	protected String getLogTag(){
	    return "BralaVikHelper";
	}
	
	@Override
	protected boolean isLoggingEnabled(){
	    return DEBUG_LOGGING_ENABLED;
	}
	

}
