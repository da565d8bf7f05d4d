/*
 * Holds the pieces of one HTTP request (URL, method, form parameters, file entries, cookies, gzip
 * flag, timeouts and the names of headers wanted back) and turns them into strings. Parameters are
 * kept as name/value pairs. getParamsAsString joins and encodes them, and getRequestUrl appends
 * that string to the URL only for GET. The parameter, file and header lists are created non-null
 * by the constructor, and their setters swap null for an empty list, so the add and has methods
 * use them without null checks.
 */
package com.bralavik.core.utilType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class ABURLRequest extends ABBase {
    public enum HttpRequestMethod {
        GET, POST
    }

    private String mUrl;
    private HttpRequestMethod mMethod;
    /**
     * Stored by reference: the constructor and setParams keep the caller's list, so later changes
     * to that list change this request.
     */
    private ArrayList<BasicNameValuePair> mParams;
    /**
     * Each pair is a field name and a file path; there is no setter, so entries arrive only
     * through addFile.
     */
    private ArrayList<BasicNameValuePair> mFiles;
    /**
     * Names of response headers to hand back, kept free of duplicates by addHeaderToReturn.
     */
    private ArrayList<String> mHeadersToReturn;

    private boolean mRequestGzip = true;
    private String mCookies = null;
    /**
     * Both timeouts default to 120000 ms, which is two minutes.
     */
    private int connectTimeout = 120000; //milliseconds
    private int readTimeout = 120000; //milliseconds

    /**
     * Constructor, both url and method are required
     *
     * @param url
     * @param method
     */
    public ABURLRequest(String url, HttpRequestMethod method, ArrayList<BasicNameValuePair> params) {
        mUrl = url;
        mMethod = method;
        mParams = params;
        mFiles = new ArrayList<BasicNameValuePair>();
        // A null list is swapped for an empty one so hasParams, addParam and getParamsAsString can
        // use it directly.
        if (mParams == null) {
            mParams = new ArrayList<BasicNameValuePair>();
        }
        mHeadersToReturn = new ArrayList<String>();
    }

    public ABURLRequest() {
        // Leaves URL and method null, so both must be set before getRequestUrl or
        // getRequestMethodAsString are called.
        this(null, null, null);
    }

    public ABURLRequest(String url) {
        this(url, HttpRequestMethod.GET, null);
    }

    public ABURLRequest(String url, HttpRequestMethod method) {
        this(url, method, null);
    }

    /**
     * Getter for the URL
     *
     * @return
     */
    public String getUrl() {
        return mUrl;
    }

    /**
     * Setter for the URL
     *
     * @param url
     */
    public void setUrl(String url) {
        mUrl = url;
    }

    public String getCookies() {
        return mCookies;
    }

    public boolean hasCookies() {
        return mCookies != null;
    }

    /**
     * Set cookie in the format "key=value; key=value"
     *
     * @param cookies
     */
    public void setCookies(String cookies) {
        mCookies = cookies;
    }

    public void setRequestGzip(boolean request) {
        mRequestGzip = request;
    }

    public boolean getRequestGzip() {
        return mRequestGzip;
    }

    public void addHeaderToReturn(String header) {
        // The check uses String equality and is case-sensitive: adding "Location" twice keeps one
        // entry, but "location" would be added as a second.
        if (!mHeadersToReturn.contains(header)) {
            mHeadersToReturn.add(header);
        }
    }

    public ArrayList<String> getHeadersToReturn() {
        return mHeadersToReturn;
    }

    public void setHeadersToReturn(ArrayList<String> headersToReturn) {
        mHeadersToReturn = headersToReturn;
        // Keeps the list non-null so that addHeaderToReturn can still call contains after a null
        // is passed in.
        if (mHeadersToReturn == null) {
            mHeadersToReturn = new ArrayList<String>();
        }
    }

    /**
     * Getter for the request method
     *
     * @return
     */
    public HttpRequestMethod getMethod() {
        return mMethod;
    }

    /**
     * Setter for the request method
     *
     * @param method
     */
    public void setMethod(HttpRequestMethod method) {
        mMethod = method;
    }

    /**
     * Getter for the parameters
     *
     * @return
     */
    public ArrayList<BasicNameValuePair> getParams() {
        return mParams;
    }

    /**
     * Getter for the files
     *
     * @return
     */
    public ArrayList<BasicNameValuePair> getFiles() {
        return mFiles;
    }

    /**
     * Setter to set the parameters
     *
     * @param params
     */
    public void setParams(ArrayList<BasicNameValuePair> params) {
        if (params != null) {
            mParams = params;
        } else {
            mParams = new ArrayList<BasicNameValuePair>();
        }
    }

    public void addParam(String name, int value) {
        // Concatenation gives the decimal form, e.g. 42 becomes "42" and -3 becomes "-3".
        addParam(name, "" + value);
    }

    /**
     * Add a parameter
     *
     * @param name
     * @param value
     */
    public void addParam(String name, String value) {
        mParams.add(new BasicNameValuePair(name, value));
    }

    /**
     * addFile to the list of files, value is the file path
     *
     * @param name
     * @param value
     */
    public void addFile(String name, String value) {
        mFiles.add(new BasicNameValuePair(name, value));
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setReadTimeout(int timeout) {
        readTimeout= timeout;
    }

    public void setConnectTimeout(int timeout) {
        connectTimeout= timeout;
    }

    /**
     * Utility methods
     */
    public boolean hasFiles() {
        return getFiles().size() > 0;
    }

    public boolean hasParams() {
        return getParams().size() > 0;
    }

    public String getParamsAsString() {
        ArrayList<BasicNameValuePair> params = getParams();
        String strParams = "";
        if (params.size() > 0) {
            // Pairs are joined in list order with '&'; only the values are URL-encoded, and names
            // go in as given. For (q, "a b") and (n, "5") the result is "q=a+b&n=5"; an empty list
            // gives "".
            for (int i = 0; i < params.size(); i++) {
                if (i > 0) {
                    strParams += "&";
                }

                try {
                    strParams += params.get(i).getName() + "=" + URLEncoder.encode(params.get(i).getValue(), "UTF-8");
                } catch (UnsupportedEncodingException ex) {
                    logError("getParamsAsString, UnsupportedEncodingException:" + ex.getMessage());
                }
            }
        }
        return strParams;
    }

    /**
     * Return the URL in requests format
     *
     * @return
     */
    public String getRequestUrl() {
        String url = getUrl();
        // POST requests get the URL back unchanged, and so does a GET with no parameters.
        if (getMethod() == HttpRequestMethod.GET && hasParams()) {
            // Chooses the joining character: a URL such as "path?x=1" already has a query, so the
            // result is "path?x=1&q=a+b"; otherwise '?' starts the query.
            if (url.indexOf("?") > 0) {
                url += "&";
            } else {
                url += "?";
            }
            url += getParamsAsString();
        }
        return url;
    }

    public boolean isPost() {
        return (getMethod() == HttpRequestMethod.POST);
    }

    public String getRequestMethodAsString() {
        String strRequestMethod = "";
        // Yields the same text as the enum constant's name.
        switch (getMethod()) {
            case GET:
                strRequestMethod = "GET";
                break;
            case POST:
                strRequestMethod = "POST";
                break;
        }
        return strRequestMethod;
    }

    @Override
    protected String getLogTag() {
        return "ABURLRequest";
    }
}
