/*
 * Shows a web page inside an AlertDialog and lets the page close it from JavaScript. show inflates
 * the dialog layout, wires a WebView with JavaScript enabled, a JsInterface bridge and clients for
 * console output, progress, errors and link handling, then loads the URL and shows the dialog. The
 * page's closeDialog call reaches the dialog only through a message to UiHandler, which holds this
 * object weakly and runs closeDialog on the handler's thread.
 */
package com.bralavik.core.activityHelper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.bralavik.core.BralaVikHelper;
import com.bralavik.core.R;
import com.bralavik.core.utilType.ABBase;
import com.bralavik.core.utils.Utils;

import java.lang.ref.WeakReference;

public class DialogWithWebPage extends ABBase {
    private static final boolean DEBUG_LOGGING_ENABLED = true;

    private Activity mActivity;
    private BralaVikHelper mBralaVikHelper;
    private AlertDialog mAlertDialog;
    /**
     * Created in the constructor, so it is bound to the constructing thread's Looper; the instance
     * must therefore be built on the UI thread for dismissal to run there.
     */
    private UiHandler mUiHandler;

    public DialogWithWebPage(Activity activity, BralaVikHelper bralaVikHelper) {
        mActivity = activity;
        mBralaVikHelper = bralaVikHelper;
        mUiHandler = new UiHandler(this);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void show(String url) {
        LayoutInflater layoutInflater = (LayoutInflater) mActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        ViewGroup layout = (ViewGroup) layoutInflater.inflate(R.layout.dialog_web_page,
          (ViewGroup) mActivity.findViewById(R.id.layout_root));

        WebView webview = (WebView) layout.findViewById(R.id.webView);

        final ProgressBar progressBar = (ProgressBar) layout.findViewById(R.id.progressBar);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);

        alertDialogBuilder.setView(layout);

        // Each show call replaces mAlertDialog, so closeDialog and the clients only affect the
        // most recently shown dialog.
        mAlertDialog = alertDialogBuilder.create();



        final JsInterface jsInterface = new JsInterface(mUiHandler);
        // Exposes JsInterface to page scripts as the global oABAndroidHTML5, so a page calls
        // oABAndroidHTML5.closeDialog().
        webview.addJavascriptInterface(jsInterface, "oABAndroidHTML5");
        webview.getSettings().setJavaScriptEnabled(true);

        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                logWarning("[onConsoleMessage] " + cm.message() + " -- From line "
                        + cm.lineNumber() + " of "
                        + cm.sourceId());
                // Returning true stops the WebView's default console logging, leaving only this
                // warning.
                return true;
            }

        });

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url){
                // The progress bar is hidden only while the dialog is still showing.
                if(progressBar != null && mAlertDialog != null && mAlertDialog.isShowing() ) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                logError("onReceivedError, errorCode=" + errorCode + ", description:" + description + ", failingUrl:" + failingUrl);
                // On a load error while the dialog is open, the spinner hides, a generic error
                // message appears and the dialog is dismissed.
                if(progressBar != null && mAlertDialog != null && mAlertDialog.isShowing()) {
                    progressBar.setVisibility(View.GONE);
                    Utils.showError(mActivity, R.string.errorOcurredLoadingData);
                    mAlertDialog.dismiss();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true, when handleCustomUrl accepts the URL, keeps the WebView from
                // loading it; false lets the WebView navigate itself.
                return mBralaVikHelper.handleCustomUrl(url);
            }
        });

        webview.loadUrl(url);


        mAlertDialog.show();
    }

    private void closeDialog() {
        if(mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
    }

    @Override
    protected String getLogTag() {
        return "DialogWithWebPage";
    }

    @Override
    protected boolean isLoggingEnabled() {
        return DEBUG_LOGGING_ENABLED;
    }

    public class JsInterface{
        private UiHandler mUiHandler;

        public JsInterface(UiHandler uiHandler) {
            mUiHandler = uiHandler;
        }

        /**
         * JavaScript bridge methods are called on a WebView background thread, so this only posts
         * MSG_CLOSE_DIALOG and lets UiHandler dismiss the dialog on its own thread.
         */
        @JavascriptInterface
        public void closeDialog() {
            Message msg = new Message();
            msg.what = UiHandler.MSG_CLOSE_DIALOG;
            mUiHandler.sendMessage(msg);
        }

    }

    public static class UiHandler extends Handler {
        public static final int MSG_CLOSE_DIALOG = 1;

        /**
         * Weak so that pending messages do not keep the DialogWithWebPage and its activity alive;
         * a collected target makes the message a no-op.
         */
        private WeakReference<DialogWithWebPage> mDialog;

        UiHandler(DialogWithWebPage dialog) {
            mDialog = new WeakReference<DialogWithWebPage>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            DialogWithWebPage dialog = mDialog.get();
            if(dialog != null) {
                switch (msg.what) {
                    case MSG_CLOSE_DIALOG:
                        dialog.closeDialog();
                        break;

                    default:

                }
            }

            super.handleMessage(msg);
        }
    }


}
