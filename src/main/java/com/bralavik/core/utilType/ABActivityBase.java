/*
 * A base activity that tracks whether it is started and whether it has been destroyed, and passes
 * shared-preference changes to an overridable hook. It also cancels registered AsyncTasks when
 * destroyed. onCreate registers a listener on the default preferences, and onDestroy unregisters
 * that same instance. The field must therefore not be replaced in between.
 */
package com.bralavik.core.utilType;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;

import com.bralavik.core.utils.Utils;

import java.util.ArrayList;

public abstract class ABActivityBase extends ActionBarActivity {
	protected abstract String getLogTag();

	protected void logMsg(String msg) {
		Utils.logMsg(getLogTag(), msg, isLoggingEnabled());
	}

	protected void logError(String msg){
		Utils.logError(getLogTag(), msg);
	}

	protected void logWarning(String msg){
		Utils.logWarning(getLogTag(), msg);
	}

	protected boolean isLoggingEnabled(){
		return true;
	}

	private SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener;
	/**
	 * Starts true, so isActive reports true before the first onStart as well.
	 */
	private boolean mActivityIsActive=true;
	private boolean mActivityIsDestroyed=false;
	private ArrayList<AsyncTask> mRunningAsyncTask;

	@Override
	protected void onDestroy() {
		// Set before the tasks are cancelled, so a task checking isDestroyedAb during cancellation
		// already sees true.
		mActivityIsDestroyed = true;

		if (mRunningAsyncTask != null){
			for (int i = 0; i < mRunningAsyncTask.size(); i++) {
				AsyncTask task = mRunningAsyncTask.get(i);
				// Running and pending tasks are cancelled; finished ones stay in the list
				// untouched.
				if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
					// Passing true allows the thread running doInBackground to be interrupted.
					task.cancel(true);	
					logMsg("onDestroy(). asynctask no." + i + " is cancelled");
				}
			}
		}
		PreferenceManager.getDefaultSharedPreferences(this)
		.unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);

		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
			mActivityIsDestroyed = false;
			super.onCreate(savedInstanceState);

			// Kept in a field because the same instance is needed to unregister it, and because
			// preferences hold registered listeners only weakly.
			mOnSharedPreferenceChangeListener =
					new SharedPreferences.OnSharedPreferenceChangeListener() {

				@Override  
				public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
					logMsg("onSharedPreferenceChanged");
					ABActivityBase.this.onSharedPreferenceChanged(prefs, key);
				}
			};		
			PreferenceManager.getDefaultSharedPreferences(this)
			.registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);

	}
	
	@Override  
	public void onStart() {
	    super.onStart();
	    mActivityIsActive = true;
	}

	@Override  
	public void onStop() {
	    super.onStop();
	    mActivityIsActive = false;
	}
	
	/**
	 * Does nothing by default. Subclasses override it to react to the changed key.
	 */
	protected void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
	}

	public boolean isActive(){
		return mActivityIsActive;
	}	

	public boolean isDestroyedAb(){
		return mActivityIsDestroyed;
	}	

	/**
	 * The list is created on first use. Tasks are never removed, and registering the same task
	 * twice stores it twice.
	 */
	public void registerAsyncTask(AsyncTask task){
		if (mRunningAsyncTask == null) {mRunningAsyncTask = new ArrayList<AsyncTask>();}
		mRunningAsyncTask.add(task);
	}

}
