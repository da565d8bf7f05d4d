/*
 * Plays what the page's script asks of MainActivity: calls on its JavaScript interfaces, and
 * alerts and file choosers through the WebView's chrome client. It then checks what the user sees.
 * The first test follows the scroll option across a screen change, turns an alert into a toast,
 * and tracks the location progress dialog through start, finish and renders that happen in
 * between. The second test uses the Configured activity to read the rows of the shown screen, and
 * runs a file pick from the in-app browser to its callback, once accepted and once cancelled.
 */
package com.bralavik.app603239;

import static com.bralavik.app603239.Page.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.bralavik.core.R;
import com.bralavik.stubs.host.AppTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** J21: what the page's script asks of the app: scrolling, alerts, location, screen content, a file. */
public class PageScriptingTest extends AppTestBase {

    @Test
    public void scrollOptionAlertAndLocationReachTheUser() {
        MainActivity a = start(MainActivity.class).get();
        WebView page = wrapper(a);
        View.OnTouchListener touch = shadowOf(page).getOnTouchListener();
        // A single ACTION_MOVE at (1,1) is used for both touches; the listener's return value
        // shows whether it consumed the move instead of letting the WebView scroll.
        MotionEvent move = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, 1, 0);
        calls(page, "oABAndroidHTML5", "setWebViewOption", "scrollEnabled", "false");
        assertTrue(touch.onTouch(page, move)); // the WebView no longer scrolls
        open(a, 102, "1002");
        // Opening screen 1002 resets the option, so the same move is passed on again.
        assertFalse(touch.onTouch(page, move)); // a new screen scrolls again

        // The JsResult handler does nothing; the test only checks that the alert text reaches a
        // toast.
        shadowOf(page).getWebChromeClient().onJsAlert(page, "http://builder.example/", "Saved", new JsResult(r -> { }));
        idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        calls(page, "Android", "onGetCurrentPositionStart");
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.gettingCurrentLocation), shadowOf(dialog).getMessage());
        // A render while a location request is pending must not dismiss the dialog.
        calls(page, "Android", "onScreenLoadingFinished", "[]", "[]"); // a render meanwhile leaves the message
        assertTrue(dialog.isShowing());
        calls(page, "Android", "onGetCurrentPositionFinish", true);
        // After a successful finish, the dialog closes only once the next render is reported.
        calls(page, "Android", "onScreenLoadingFinished", "[]", "[]");
        assertFalse(dialog.isShowing());

        calls(page, "Android", "onGetCurrentPositionStart");
        // A failed position (false) closes the dialog at once and shows unableToRetrieveLocation
        // as a toast.
        calls(page, "Android", "onGetCurrentPositionFinish", false);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(a.getString(R.string.unableToRetrieveLocation), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void screenContentAndPickedFileReachTheirCallbacks() {
        Configured a = startConfigured();
        open(a, 104, "1004");
        a.askScreenContent();
        assertEquals("About", a.screenContent.get(0).title);
        // Screen 1004 has two rows, and the first is titled About.
        assertEquals(2, a.screenContent.size());

        // From More, rows 0 and then 2 reach screen 3003, which loads in the external
        // placeholder's WebView instead of the wrapper.
        open(a, 104, "3003", 0, 2); // Partner: shown in the in-app browser
        WebView browser = (WebView) ((ViewGroup) a.findViewById(R.id.webViewPlaceholderExternal)).getChildAt(0);
        List<Uri[]> picked = new ArrayList<>();
        // Returning true means the chooser request is taken; picked::add stores each result the
        // callback receives.
        assertTrue(shadowOf(browser).getWebChromeClient().onShowFileChooser(browser, picked::add, null));
        ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        // The chooser is started for a result with request code 101, and the result comes back
        // under that code.
        assertEquals(101, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        // The data Uri of the result intent is delivered as a one-element array.
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, picked.get(0));

        shadowOf(browser).getWebChromeClient().onShowFileChooser(browser, picked::add, null);
        // A cancelled pick delivers null to the callback, which is the second entry.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, picked.size());
        assertNull(picked.get(1));
    }
}
