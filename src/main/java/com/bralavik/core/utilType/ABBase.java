/*
 * Gives subclasses tagged logging. Each subclass supplies its own tag and can silence logMsg by
 * overriding isLoggingEnabled, while warnings and errors are always passed on.
 */
package com.bralavik.core.utilType;

import com.bralavik.core.utils.Utils;

public abstract class ABBase{
    protected abstract String getLogTag();

    protected boolean isLoggingEnabled(){
        return true;
    }

    protected void logMsg(String msg){
        Utils.logMsg(getLogTag(), msg, isLoggingEnabled());
    }

    protected void logWarning(String msg){
        Utils.logWarning(getLogTag(), msg);
    }

    protected void logError(String msg){
        Utils.logError(getLogTag(), msg);
    }

}
