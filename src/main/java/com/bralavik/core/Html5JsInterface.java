/*
 * Object exposed to page JavaScript whose annotated methods turn calls into Message objects sent
 * to the activity's handler. JavaScript interface calls run on a WebView background thread, so no
 * work is done here beyond posting. setWebViewOption packs the option and value into an
 * ABKeyValue, and registerBackActionCallback converts its text to a Boolean.
 */
package com.bralavik.core;

import android.content.Context;
import android.os.Message;
import android.webkit.JavascriptInterface;

import com.bralavik.core.utilType.ABKeyValue;

public class Html5JsInterface 
{
    AppActivityBase.BralaVikWrapperHandler mUiHandler;
    
    /** Instantiate the interface and set the context */
    public Html5JsInterface(Context c, AppActivityBase.BralaVikWrapperHandler uiHandler) 
    {
    	mContext = c;
    	mUiHandler = uiHandler;
    }
    
    Context mContext;
    
    @JavascriptInterface
    public void setWebViewOption(String option, String value)
    {
		Message msg = new Message();
		// Handler message: set webview option
		msg.what = AppActivityBase.BralaVikWrapperHandler.MSG_HTML5_SET_WEBVIEW_OPTION;
		msg.obj = new ABKeyValue(option, value);

        mUiHandler.sendMessage(msg);
    }

    @JavascriptInterface
    public void registerBackActionCallback(String enable)
    {
        Message msg = new Message();
        // Handler message: register back action callback
        msg.what = AppActivityBase.BralaVikWrapperHandler.MSG_HTML5_REGISTER_BACK_CALLBACK;
        // Boolean.valueOf gives true only for "true", ignoring case; any other text, including
        // null, gives false.
        msg.obj = Boolean.valueOf(enable);

        mUiHandler.sendMessage(msg);
    }
}
