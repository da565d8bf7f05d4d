package com.bralavik.core;

import com.bralavik.core.utilType.ABBase;

public abstract class WebViewBase extends ABBase {

    /**
     * Does nothing here; subclasses override it to run script.
     */
    public void executeJs(String javascript) {
        // implement this in subclass
    }
}
