/*
 * Wraps a single ProgressDialog bound to one Context. It offers either an indeterminate spinner
 * with a message or a horizontal bar with numeric progress. Each show method reuses a dialog that
 * is already on screen rather than opening a second one: the spinner path only updates the
 * message, and the bar path does nothing. Progress is tracked in a counter kept alongside the
 * dialog, and reaching the maximum dismisses the dialog on its own. hideProgressDialog dismisses
 * the dialog and drops it, so the next show call creates a new one.
 */
package com.bralavik.core;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;

import com.bralavik.core.utilType.ABBase;

@SuppressLint("NewApi")
public class LoadingDialog extends ABBase
{

	/**
	 * The last value given to updateProgressDialog, to which addProgress adds; it resets to 0
	 * whenever a bar dialog is created.
	 */
	private int      mCurrentProgress = 0;
	private Context  mContext;
	private ProgressDialog dialog;
	
	public LoadingDialog(Context context)
	{
		mContext = context;
	}
	
	public void showProgressDialog() 
	{
		// Uses the loadingDlgMsg string resource as the default text.
		showProgressDialog(mContext.getResources().getString(R.string.loadingDlgMsg));
	}
	
	public void showProgressDialog(int msgResourceId) 
	{
		showProgressDialog(mContext.getResources().getString(msgResourceId));
	}

	public void showProgressDialog(String msg)
	{
        showProgressDialog(msg, false, null);
    }


	public void showProgressDialog(String msg, boolean cancelable, DialogInterface.OnCancelListener cancelListener)
	{
		// A dialog already showing, of either style, keeps its style; the cancelable flag and
		// listener are then ignored.
		if(dialog != null && dialog.isShowing())
		{
			// The dialog is already visible, only update its message
			setMessage(msg);
		}
		else
		{
			// ProgressDialog.show creates and displays the dialog in one call, with an empty title
			// and an indeterminate spinner.
			dialog = ProgressDialog.show(
					mContext,
					"",			// Title
					msg,		// msg
					true,		// indeterminate
					cancelable, // cancelable
					cancelListener);
		}
	}

	public void setMessage(String msg)
	{
		if(dialog != null && dialog.isShowing())
			dialog.setMessage(msg);
	}
	
	public void showProgressDialogWithProgress()
	{
        // The default maximum is 100, so progress values read as percentages.
        showProgressDialogWithProgress(100);
    }

	public void showProgressDialogWithProgress(int maxProgress)
	{
        showProgressDialogWithProgress(maxProgress, false, null);
    }
	
	public void showProgressDialogWithProgress(boolean cancelable, DialogInterface.OnCancelListener cancelListener)
	{
        showProgressDialogWithProgress(100, cancelable, cancelListener);
    }
	
	public void showProgressDialogWithProgress(int maxProgress, boolean cancelable, DialogInterface.OnCancelListener cancelListener)
	{
		logMsg("showProgressDialogWithProgress.1");
		
		// Nothing to do if a dialog is already showing
		if(dialog == null || !dialog.isShowing())
		{
			logMsg("showProgressDialogWithProgress.2");
			
		    dialog = new ProgressDialog(mContext);
		    dialog.setMessage(mContext.getResources().getText(R.string.loadingDlgMsg));
		    dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		    dialog.setProgress(0);
		    mCurrentProgress  = 0;
		    dialog.setMax(maxProgress);
		    
		    // Gravity
		    if(mContext.getResources().getString(R.string.loading_dlg_with_progress_valign).equalsIgnoreCase("TOP"))
		    	dialog.getWindow().setGravity(Gravity.TOP);
		    else		    	
		    	dialog.getWindow().setGravity(Gravity.BOTTOM);
		    
		    // Vertical offset of the progress dialog
		    int vPadding = mContext.getResources().getDimensionPixelSize(R.dimen.loading_dlg_with_progress_vmargin);
		    // An offset of zero or less leaves the window's default y position.
		    if(vPadding > 0)
		    {
				WindowManager.LayoutParams params = dialog.getWindow().getAttributes();	
				params.y = vPadding;
				dialog.getWindow().setAttributes(params);
		    }
		    
		    dialog.setCancelable(cancelable);
		    // The cancel listener is attached only when the dialog is cancelable.
		    if(cancelable && cancelListener != null)
		    	dialog.setOnCancelListener(cancelListener);
		    
		    // On API 14 and above, the content behind the dialog is not dimmed.
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		    	dialog.getWindow().setDimAmount(0.0f);
		     
		    dialog.show();
		}
	}
	
	public void addProgress(int pct)
	{
		// For example, at 30, addProgress(20) moves the bar to 50; with a maximum of 100, five
		// calls of 20 from zero reach 100 and close the dialog.
		updateProgressDialog(mCurrentProgress + pct);
	}
	
	public void updateProgressDialog(int pct) 
	{
		// Ignored when no dialog is showing, and the counter is not updated either.
		if(dialog != null && dialog.isShowing())
		{
			mCurrentProgress = pct;
			dialog.setProgress(pct);
			
			// ProgressBar clamps progress to the range 0 to max, so a value above the maximum also
			// closes the dialog.
			if(dialog.getProgress() == dialog.getMax())
				hideProgressDialog();
		}
	}

	public void hideProgressDialog() 
	{
		logMsg("hideProgressDialog.1");
		if(dialog != null)
		{
			dialog.dismiss();
			// Clearing the field lets the next show call build a fresh dialog.
			dialog = null;
		}
	}

	@Override
	protected String getLogTag() {
		return "LoadingDialog";
	}

	private static final boolean DEBUG_LOGGING_ENABLED = false;

	@Override
	protected boolean isLoggingEnabled() {
		return DEBUG_LOGGING_ENABLED;
	}
}
