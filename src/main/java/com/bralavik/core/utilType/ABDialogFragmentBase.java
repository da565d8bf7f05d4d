/*
 * A base dialog fragment that keeps subclass state through both view teardown and instance-state
 * saving, using the single saveState hook. onDestroyView stores a fresh bundle in memory.
 * getLastState prefers the saved instance state and falls back to that in-memory bundle, returning
 * null when neither exists.
 */
package com.bralavik.core.utilType;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.bralavik.core.utils.Utils;

public abstract class ABDialogFragmentBase  extends DialogFragment{
    protected abstract String getLogTag();

    protected boolean isLoggingEnabled(){
        return true;
    }

    protected void logMsg(String msg) {
        Utils.logMsg(getLogTag(), msg, isLoggingEnabled());
    }

    protected void logError(String msg){
        Utils.logError(getLogTag(), msg);
    }

    protected void logWarning(String msg){
        Utils.logWarning(getLogTag(), msg);
    }

    private Bundle mState = null;
    protected Bundle getLastState(Bundle savedInstanceState){
        Bundle lastState = null;
        // prefer savedInstanceState if not null
        if (savedInstanceState!=null){
            lastState = savedInstanceState;
        } else {
            if (mState!=null) {
                lastState = mState;
            }
        }
        return lastState;
    }

    @Override
    public void onDestroyView() {
        // keep the state so a recreated view can restore it
        mState = new Bundle();
        // A new bundle replaces the earlier one each time the view is torn down.
        saveState(mState);
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        saveState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Writes nothing by default. Subclasses put the values they want restored here.
     */
    protected void saveState(Bundle bundle){
    }
}
