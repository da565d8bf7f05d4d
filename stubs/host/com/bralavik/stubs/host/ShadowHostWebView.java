/*
 * Replaces WebView loading under Robolectric. An http(s) URL is fetched on a worker thread, the
 * result is posted to the main looper, and the WebViewClient gets onPageStarted, then
 * onReceivedError for a failed connection, then onPageFinished. A javascript: URL is scanned for
 * page API calls. Each call is recorded in a static list and, when the page carried its JSON data,
 * answered by invoking methods of the registered "Android" interface by reflection. Each view
 * keeps a stack of screen ids that mimics navigation, while the recorded calls and the current
 * screen id are static and outlive the view until clear() runs.
 */
package com.bralavik.stubs.host;

// Stands in for the device WebView (Chromium) and for the builder's start page script: loads pages
// through the JVM proxy, fires the WebViewClient callbacks, and plays the page API
// (oGlobals.oAndroidApi, oABHtml5) from the abData JSON that the server stand-in embeds in the page.

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(WebView.class)
public class ShadowHostWebView extends ShadowWebView {

    private static final List<String> SCRIPT_CALLS = Collections.synchronizedList(new ArrayList<String>());
    private static volatile String sCurrentScreenId;
    /**
     * DOTALL lets the JSON span lines, and the lazy group stops at the first closing script tag.
     */
    private static final Pattern AB_DATA = Pattern.compile("<script id=\"abData\" type=\"application/json\">(.*?)</script>", Pattern.DOTALL);
    /**
     * Group 1 is the function name and group 2 the raw argument text. Quoted arguments with
     * backslash escapes may hold ')' without ending the match. localStorage.clear() matches with
     * group 1 null, so it is recorded but never answered.
     */
    private static final Pattern CALL = Pattern.compile("(?:oGlobals\\.oAndroidApi|oABHtml5)\\.(\\w+)\\(((?:'(?:\\\\.|[^'\\\\])*'|\"(?:\\\\.|[^\"\\\\])*\"|[^'\")])*)\\)|localStorage\\.clear\\(\\)");

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private String mPageHtml;
    private JSONObject mData;
    private String mBaseUrl;
    private String mHttpUrl;
    /**
     * Stack of screen ids whose last entry is the screen shown. Root navigation empties it, and so
     * does each new page.
     */
    private final ArrayList<String> mScreens = new ArrayList<>();
    /**
     * Reads 10 while a fetch is under way and 100 once a page finishes or loading is stopped.
     */
    private volatile int mProgress = 100;
    /**
     * Counts stopLoading calls. fetch compares this count with its own snapshot to drop the result
     * of a load that was stopped.
     */
    private volatile int mStops;

    /** The page's script calls played so far (every WebView), oldest first. */
    public static List<String> scriptCalls() {
        // Copying iterates the list, and a synchronizedList guards iteration only while the caller
        // holds its lock.
        synchronized (SCRIPT_CALLS) {
            return new ArrayList<>(SCRIPT_CALLS);
        }
    }

    /** The a_id of the screen the start page shows now, or null. */
    public static String currentScreenId() {
        return sCurrentScreenId;
    }

    /** Forgets the recorded calls and the current screen (a new "process"). */
    public static void clear() {
        SCRIPT_CALLS.clear();
        sCurrentScreenId = null;
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        if (url.startsWith("javascript:")) {
            final String js = url.substring("javascript:".length());
            // Posting runs the answer on a later looper turn, so loadUrl returns before any
            // interface method is called.
            mMain.post(() -> play(js));
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            // Setting the URL before fetching lets fetch store only the page still wanted.
            // Clearing mBaseUrl makes reload fetch again instead of replaying a data page.
            mHttpUrl = url;
            mBaseUrl = null;
            pushEntryToHistory(url);
            fetch(url);
        }
    }

    /** Plays the user following a link on the page, as Chromium does: the client may take it, else the page loads. */
    public void followLink(String url) {
        WebViewClient client = getWebViewClient();
        // When shouldOverrideUrlLoading returns true, the client has taken the link and nothing
        // loads.
        if (client == null || !client.shouldOverrideUrlLoading((WebView) realView, url))
            ((WebView) realView).loadUrl(url);
    }

    @Implementation
    protected int getProgress() {
        return mProgress;
    }

    @Implementation
    protected void stopLoading() {
        mStops++;
        mProgress = 100;
    }

    /** As Chromium: the current page stays in the back/forward list. */
    @Implementation
    @Override
    protected void clearHistory() {
        // The current item is read before super clears the list, and is pushed back afterwards.
        android.webkit.WebHistoryItem current = copyBackForwardList().getCurrentItem();
        super.clearHistory();
        if (current != null)
            pushEntryToHistory(current.getUrl());
    }

    @Implementation
    @Override
    protected void goBack() {
        // The URL from before the move lets loadHistoryEntry fetch only when the move changed the
        // page. At either end of the list nothing is fetched.
        String before = getUrl();
        super.goBack();
        loadHistoryEntry(before);
    }

    @Implementation
    @Override
    protected void goForward() {
        String before = getUrl();
        super.goForward();
        loadHistoryEntry(before);
    }

    private void loadHistoryEntry(String before) {
        String url = getUrl();
        // Only http(s) entries are fetched again.
        if (url != null && !url.equals(before) && url.startsWith("http")) {
            mHttpUrl = url;
            mBaseUrl = null;
            fetch(url);
        }
    }

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        // With mHttpUrl null, a late fetch result for an earlier URL no longer replaces this page,
        // and reload replays the finish callbacks for the base URL.
        mHttpUrl = null;
        mBaseUrl = baseUrl;
        setPage(data);
        mMain.post(() -> finished(baseUrl, null));
    }

    @Implementation
    @Override
    protected void reload() {
        super.reload();
        if (mHttpUrl != null)
            fetch(mHttpUrl);
        else if (mBaseUrl != null)
            mMain.post(() -> finished(mBaseUrl, null));
    }

    private void fetch(final String url) {
        // The stop count is captured before the thread starts. A stopLoading call in between makes
        // the posted result be dropped.
        mProgress = 10;
        final int stops = mStops;
        new Thread(() -> {
            String html = null, error;
            try {
                HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                int code = con.getResponseCode();
                // Any 2xx status counts as success: 204 / 100 is 2. A 404 gives the error "HTTP
                // 404", which finished treats as a page that still loads.
                if (code / 100 == 2) {
                    try (InputStream in = con.getInputStream()) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        in.transferTo(out);
                        html = out.toString("UTF-8");
                    }
                    error = null;
                } else {
                    error = "HTTP " + code;
                }
            } catch (Exception ex) {
                // An exception's text begins with its class name, never with "HTTP ", so finished
                // reports it through onReceivedError.
                error = ex.toString();
            }
            final String page = html, err = error;
            mMain.post(() -> {
                // A stopped load reports nothing, and stopLoading has already set the progress to
                // 100.
                if (stops != mStops)
                    return; // stopped
                // A URL replaced by a newer load still reports its finish, but its HTML is not
                // kept.
                if (url.equals(mHttpUrl))
                    setPage(page);
                finished(url, err);
            });
        }, "ShadowHostWebView-load").start();
    }

    private void setPage(String html) {
        mPageHtml = html;
        mData = null;
        mScreens.clear();
        // A failed fetch gives null HTML and so no data. A page without data, or with JSON that
        // does not parse, makes answer ignore every call.
        Matcher m = AB_DATA.matcher(html == null ? "" : html);
        try {
            if (m.find())
                mData = new JSONObject(m.group(1));
        } catch (Exception ex) {
            mData = null;
        }
    }

    private void finished(String url, String error) {
        WebView view = (WebView) realView;
        WebViewClient client = getWebViewClient();
        if (client == null)
            return;
        client.onPageStarted(view, url, null);
        mProgress = 100;
        // as Chromium does: an HTTP error status still finishes the page; a failed connection
        // reports the error, then finishes the (error) page
        if (error != null && !error.startsWith("HTTP "))
            client.onReceivedError(view, WebViewClient.ERROR_CONNECT, error, url);
        client.onPageFinished(view, url);
    }

    /** Plays one "javascript:" line the way the start page's script answers it. */
    private void play(String js) {
        // The line is answered with loadSuccess when the page HTML assigns GlobalScope, else with
        // loadFailed. It returns early, so the rest of the line is not scanned for calls.
        if (js.contains("GlobalScope")) {
            SCRIPT_CALLS.add("GlobalScope check");
            boolean defined = mPageHtml != null && Pattern.compile("\\bGlobalScope\\s*=").matcher(mPageHtml).find();
            call("Android", defined ? "loadSuccess" : "loadFailed");
            return;
        }
        Matcher m = CALL.matcher(js);
        // One javascript: line can hold several calls, and each is recorded and answered in order.
        while (m.find()) {
            SCRIPT_CALLS.add(m.group());
            if (m.group(1) != null)
                answer(m.group(1), args(m.group(2)));
        }
    }

    private static String[] args(String raw) {
        ArrayList<String> res = new ArrayList<>();
        // Each argument is a quoted string, a bracketed array, or a bare run up to the next comma.
        // Quotes are kept. Example: "'x', 3, [1,2]" gives "'x'", "3" and "[1,2]".
        Matcher m = Pattern.compile("'(?:\\\\.|[^'\\\\])*'|\"(?:\\\\.|[^\"\\\\])*\"|\\[[^\\]]*\\]|[^,\\s][^,]*").matcher(raw);
        while (m.find())
            res.add(m.group().trim());
        return res.toArray(new String[0]);
    }

    private void answer(String fn, String[] a) {
        if (mData == null) // a page without its app data: its script fails and answers nothing
            return;
        // optString gives "" when the data has no firstScreenId.
        String first = mData.optString("firstScreenId");
        switch (fn) {
            case "setupForAppAndGotoFirstScreen":
            case "gotoFirstScreen":
            case "reloadAppAndGotoFirstScreen":
                goTo(first, true);
                break;
            case "gotoTabScreen":
            case "reloadAppAndGotoScreen":
                // The screen id is the second argument, and the first is not used.
                goTo(a[1], true);
                break;
            case "gotoChildScreen": {
                JSONArray children = children(top());
                // The index is checked against the children of the top screen. Without children,
                // or with an index out of range, nothing is answered.
                if (children != null && Integer.parseInt(a[1]) < children.length())
                    goTo(children.optString(Integer.parseInt(a[1])), false);
                break;
            }
            case "goBackIfValid":
                // Both the current and the previous id are popped, because goTo pushes the
                // previous id again. Example: the stack [1,5,9] becomes [1,5].
                if (mScreens.size() > 1) {
                    mScreens.remove(mScreens.size() - 1);
                    String prev = mScreens.remove(mScreens.size() - 1);
                    goTo(prev, false);
                } else {
                    // At the root, only the loading finish is reported and the stack stays as it
                    // is.
                    call("Android", "onScreenLoadingFinished", screensJson(), tagsJson());
                }
                break;
            case "isFirstScreenShownAsync":
                // The result is passed as the string "true" or "false".
                call("Android", "OnisFirstScreenShownResult", String.valueOf(first.equals(top())));
                break;
            case "getScreenContentAsync": {
                // Without a second argument the top screen is used. The id must be numeric for
                // parseInt.
                String id = a.length > 1 ? a[1] : top();
                JSONArray ids = children(id);
                JSONArray res = new JSONArray();
                for (int i = 0; ids != null && i < ids.length(); i++)
                    res.put(screen(ids.optString(i)));
                call("Android", "OnGetScreenContentResult", Integer.parseInt(id), res.toString());
                break;
            }
            default: // recorded only: setWrapperWidth, onTagButtonClick, onUntagButtonClick, onMapMarkerClick, ...
        }
    }

    private void goTo(String id, boolean root) {
        // Root navigation resets the stack without onStartLoadingScreen. Child navigation reports
        // the start first.
        if (root)
            mScreens.clear();
        else
            call("Android", "onStartLoadingScreen");
        mScreens.add(id);
        sCurrentScreenId = id;
        JSONObject so = mData.optJSONObject("screenOptions").optJSONObject(id);
        if (so != null)
            call("Android", "listing".equals(so.optString("type")) ? "listingScreenLoaded" : "screenContentLoaded", so.optJSONObject("options").toString());
        // Back is possible only when more than one screen is stacked.
        call("Android", "setCanGoBack", mScreens.size() > 1);
        call("Android", "onScreenLoadingFinished", screensJson(), tagsJson());
    }

    private String top() {
        // An empty stack stands for the first screen.
        return mScreens.isEmpty() ? mData.optString("firstScreenId") : mScreens.get(mScreens.size() - 1);
    }

    private JSONObject screen(String id) {
        JSONArray screens = mData.optJSONArray("screens");
        // An entry from the data's screens list is preferred. Otherwise a minimal entry is built
        // from screenOptions and children.
        for (int i = 0; i < screens.length(); i++)
            if (id.equals(screens.optJSONObject(i).optString("a_id")))
                return screens.optJSONObject(i);
        JSONObject res = new JSONObject();
        try {
            JSONObject so = mData.optJSONObject("screenOptions").optJSONObject(id);
            // A non-numeric id throws here, and the entry is returned empty.
            res.put("a_id", Integer.parseInt(id));
            res.put("title", so == null ? "" : so.optJSONObject("options").optString("title"));
            res.put("haschildren", children(id) != null);
        } catch (Exception ignored) {
        }
        return res;
    }

    private JSONArray children(String id) {
        JSONObject children = mData.optJSONObject("children");
        return children == null ? null : children.optJSONArray(id);
    }

    private String screensJson() {
        return mData.optJSONArray("screens").toString();
    }

    private String tagsJson() {
        JSONArray tags = mData.optJSONArray("tags");
        // A missing tags list is sent as "[]".
        return tags == null ? "[]" : tags.toString();
    }

    /** Calls a registered JavaScript interface method the way the page does. */
    private void call(String name, String method, Object... args) {
        // A call to an interface that is not registered is dropped without a trace.
        Object target = getJavascriptInterface(name);
        if (target == null)
            return;
        for (Method m : target.getClass().getMethods()) {
            // The first public method with a matching name and argument count is used. Boxed
            // Integer and Boolean arguments are unboxed by reflection for primitive parameters. A
            // failing call is thrown again, so the test fails.
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                try {
                    m.setAccessible(true);
                    m.invoke(target, args);
                } catch (Exception ex) {
                    throw new RuntimeException("JS interface " + name + "." + method + " failed", ex);
                }
                return;
            }
        }
    }
}
