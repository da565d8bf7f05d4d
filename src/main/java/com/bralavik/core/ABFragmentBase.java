/*
 * Base fragment that gives subclasses tagged logging and a single busy indicator.
 * showLoadingDialog and hideLoadingDialog use a subclass-supplied ProgressBar when useProgressBar
 * returns true, and a lazily created LoadingDialog otherwise. Both record visibility in a flag
 * that isLoadingDialogVisible reports.
 */
package com.bralavik.core;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ProgressBar;

import com.bralavik.core.utils.Utils;

public abstract class ABFragmentBase extends Fragment
{
    private LoadingDialog mLoadingDialog = null;
    private boolean mLoadingdialogVisible = false;

    protected void logMsg(String msg) {
        Utils.logMsg(getLogTag(), msg, isLoggingEnabled());
    }

    protected void logWarning(String msg) {
        Utils.logWarning(getLogTag(), msg);
    }

    protected void logError(String msg) { Utils.logError(getLogTag(), msg); }


    protected boolean isLoggingEnabled() {
        return true;
    }

    protected void showLoadingDialog(int msgId) {
        // Resolves the string resource, then delegates to the String overload.
        showLoadingDialog(getResources().getString(msgId));
    }

    protected void showLoadingDialog() {
        showLoadingDialog(null);
    }

    protected void showLoadingDialog(String msg) {
        // If a subclass enables useProgressBar but returns no bar, nothing is shown, yet the flag
        // below is still set.
        if (useProgressBar()) {
            if(getProgressBar() != null)
                getProgressBar().setVisibility(View.VISIBLE);
        } else {
            // Created on first use with the current activity as context, then reused for later
            // calls.
            if (mLoadingDialog == null)
                mLoadingDialog = new LoadingDialog(getActivity());

            // When Utils.isEmpty reports the message empty, the dialog shows its default loading
            // text.
            if (!Utils.isEmpty(msg))
                mLoadingDialog.showProgressDialog(msg);
            else
                mLoadingDialog.showProgressDialog();
        }

        // Set no matter which indicator, if any, was actually shown.
        mLoadingdialogVisible = true;
    }

    protected void hideLoadingDialog() {
        if (useProgressBar()) {
            if (getProgressBar() != null)
                getProgressBar().setVisibility(View.GONE);
        } else {
            if (mLoadingDialog != null)
                mLoadingDialog.hideProgressDialog();
        }

        // Cleared even when no dialog was ever created.
        mLoadingdialogVisible = false;
    }

    protected boolean isLoadingDialogVisible() {
        return mLoadingdialogVisible;
    }

    abstract protected String getLogTag();

    protected boolean useProgressBar() {
        return false;
    }

    protected ProgressBar getProgressBar() {
        return null;
    }
}
