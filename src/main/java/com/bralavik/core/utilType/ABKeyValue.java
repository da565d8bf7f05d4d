package com.bralavik.core.utilType;

/**
 * A key with its value, for example a web view option the page sets through the JavaScript bridge.
 */
public class ABKeyValue {
    /**
     * Neither field is checked, so either may be null.
     */
    public String key;
    public String value;

    public ABKeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
