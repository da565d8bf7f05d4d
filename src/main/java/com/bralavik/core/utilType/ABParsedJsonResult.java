package com.bralavik.core.utilType;

import com.bralavik.core.utils.Utils;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Outcome of Utils.parseBralavikResultJson: the data rows on success, otherwise the server's error
 * message or the code of the parsing step that failed.
 */
public class ABParsedJsonResult {
    /**
     * Only setSuccess sets this to true. Both failure setters set it back to false.
     */
    private boolean mSuccess = false;
    private String mErrorMsg = null;
    private String mParsingFailureCode = null;
    /**
     * This is kept apart from mErrorMsg, and getUserMsg does not include it.
     */
    private String mServerErrorCode = null;
    private ArrayList<JSONObject> mData = null;

    public ABParsedJsonResult() {
    }

    /**
     * This leaves mErrorMsg as it is, so a server message still takes precedence in getUserMsg.
     */
    public void setParsingFailure(String code) {
        mSuccess = false;
        mParsingFailureCode = code;
    }

    /**
     * @param errorMsg the server's errorMsg, may be null
     */
    public void setFailure(String errorMsg) {
        mSuccess = false;
        mErrorMsg = errorMsg;
    }

    public void setServerErrorCode(String code) {
        mServerErrorCode = code;
    }

    public void setData(ArrayList<JSONObject> data) {
        mData = data;
    }

    public void setSuccess() {
        mSuccess = true;
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public ArrayList<JSONObject> getData() {
        return mData;
    }

    /**
     * The server's message when it sent one, otherwise a generic text with the parse-failure code.
     */
    public String getUserMsg() {
        if (!Utils.isEmpty(mErrorMsg)) {
            return mErrorMsg;
        }
        // For example, parse-failure code "3" gives "There was an error reading the server's reply
        // (error 3)".
        return "There was an error reading the server's reply"
                + (Utils.isEmpty(mParsingFailureCode) ? "" : " (error " + mParsingFailureCode + ")");
    }
}
