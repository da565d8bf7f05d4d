/*
 * Tests of a link that opens a web page in a dialog. One test loads the page from the test server,
 * waits for the progress bar to hide, and closes the dialog through the page's bridge. The other
 * points the link at a port where nothing listens and expects the dialog to close with an error
 * toast.
 */
package com.bralavik.app603239;

import static com.bralavik.app603239.Page.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;

import com.bralavik.core.R;
import com.bralavik.stubs.host.AppTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J23: a tt://custom/dialogwebpage/<url> link shows that page in a dialog, which the page closes. */
public class DialogPageTest extends AppTestBase {

    @Test
    public void dialogShowsThePageHidesItsProgressAndClosesFromThePage() {
        MainActivity a = start(MainActivity.class).get();
        follows(wrapper(a), "tt://custom/dialogwebpage/http://builder.example/wrapper/dialog.html");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View progress = dialog.findViewById(R.id.progressBar);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The progress bar starts visible and must be hidden within five seconds, once the page
        // has loaded.
        assertTrue(runUntil(() -> progress.getVisibility() == View.GONE, 5000));
        WebView page = dialog.findViewById(R.id.webView);
        assertTrue(server.requests().contains("/wrapper/dialog.html"));
        assertEquals("http://builder.example/wrapper/dialog.html", page.getUrl());

        // Calling closeDialog on the oABAndroidHTML5 bridge of the dialog's own web view dismisses
        // the dialog.
        calls(page, "oABAndroidHTML5", "closeDialog");
        assertFalse(dialog.isShowing());
    }

    @Test
    public void pageThatCannotLoadClosesTheDialogWithAnError() {
        MainActivity a = start(MainActivity.class).get();
        follows(wrapper(a), "tt://custom/dialogwebpage/http://127.0.0.1:1/closed.html"); // nothing listens there
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(runUntil(() -> !dialog.isShowing(), 5000));
        assertEquals(a.getString(R.string.errorOcurredLoadingData), ShadowToast.getTextOfLatestToast());
    }
}
