/*
 * Checks that following a document link downloads the file into the app's external cache behind a
 * progress dialog and then starts a viewer activity chosen by MIME type. Each test calls start
 * first: it marks storage mounted, swaps the cookie store, opens MainActivity on listing 7003 and
 * registers a viewer for the given types. After that, open follows links on the start page, and
 * viewerStarted, requests and toastShown poll for the outcome. Cache reuse is checked by ageing
 * the cached file's modification time to either side of the listing's 900 s age.
 */
package com.bralavik.core;

import static com.bralavik.core.Pages.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;

import com.bralavik.app603239.MainActivity;
import com.bralavik.stubs.host.AppTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

/** J12: document links are downloaded into the disk cache and handed to a viewer app. */
public class ExternalFilesTest extends AppTestBase {

    /**
     * open appends a file name to this URL, and requests matches the path "/docs/" plus that name,
     * so the two must name the same path.
     */
    private static final String DOCS = "http://builder.example/docs/";

    /**
     * Set only by start, and every helper reads it, so start must run before anything else in a
     * test.
     */
    private MainActivity activity;

    /** Starts on the listing 7003 (cache age 900 s) of a device with storage and a viewer app for types. */
    private void start(String... types) throws Exception {
        // Downloads need mounted storage; the last test switches it to removed to reach the
        // no-storage toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // as Chromium's: getCookie answers for a URL only (Robolectric's store would also take a bare host)
        Field store = ShadowCookieManager.class.getDeclaredField("cookieManager");
        // The field is private and is set with a null receiver, so it is static: every
        // CookieManager.getInstance() in the test then returns the replacement.
        store.setAccessible(true);
        store.set(null, new RoboCookieManager() {
            @Override
            public String getCookie(String url) {
                // Anything that is not an http or https URL gets null, so the session cookie only
                // reaches the server when the app looks it up by full URL.
                return url.matches("https?://.*") ? super.getCookie(url) : null;
            }
        });
        activity = Pages.start(server, 7003);
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.ViewActivity");
        // The viewer answers ACTION_VIEW with the default category, and only for the listed types;
        // any other type has no activity to open it.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String type : types)
            filter.addDataType(type);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    private void open(String file) {
        follow(wrapper(activity), DOCS + file);
    }

    private Intent viewerStarted() {
        // A one-element array lets the lambda keep the intent it found, because a local captured
        // by a lambda must be effectively final.
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each call consumes one start;
        // if none arrives within 5000 ms the slot stays null.
        runUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null, 5000);
        return started[0];
    }

    private long requests(String file) {
        // Requests are compared for exact equality, so a path with a query string would not be
        // counted.
        return server.requests().stream().filter(("/docs/" + file)::equals).count();
    }

    private boolean toastShown(int text) {
        return runUntil(() -> activity.getString(text).equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    @Test
    public void documentLinkDownloadsWithProgressAndOpensInAViewer() throws Exception {
        start("application/pdf");
        CookieManager.getInstance().setCookie(DOCS, "session=s1");
        open("guide.pdf");
        // The dialog is read right after the link is followed, while the download is still
        // running.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals(activity.getString(R.string.downloading), shadowOf(progress).getMessage().toString());
        Intent view = viewerStarted();
        assertNotNull(view);
        assertFalse(progress.isShowing());
        // A progress of 100 on the dismissed dialog shows the download ran to the end rather than
        // being cancelled.
        assertEquals(100, progress.getProgress());
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        File file = new File(view.getData().getPath());
        assertTrue(file.getPath().startsWith(activity.getExternalCacheDir().getPath()));
        // The cached copy must match the server's file byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/files/docs/guide.pdf")), Files.readAllBytes(file.toPath()));
        // The cookie set for DOCS was sent with the download request.
        assertEquals("session=s1", server.cookieSent("/docs/guide.pdf"));
    }

    @Test
    public void officeFilesOpenWithTheirTypeAndFilesStayCachedForTheListingsAge() throws Exception {
        String[][] files = {{"slides.ppt", "application/vnd.ms-powerpoint"}, {"show.pps", "application/vnd.ms-powerpoint"},
                {"sheet.xls", "application/vnd.ms-excel"}, {"template.xlt", "application/vnd.ms-excel"}, {"letter.doc", "application/msword"},
                {"report.docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"}, {"guide.pdf", "application/pdf"}};
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++)
            types[i] = files[i][1];
        // Every type is registered, so each file in the loop finds the viewer.
        start(types);
        for (String[] file : files) {
            open(file[0]);
            // The file name is the assertion message, so a failure names the file whose type was
            // wrong.
            assertEquals(file[0], file[1], viewerStarted().getType());
        }
        File pdf = new File(activity.getExternalCacheDir(), "abDiskCache").listFiles((dir, name) -> name.endsWith(".pdf"))[0];
        // 800 000 ms is 800 s, under the listing's 900 s, so reopening uses the cached file and
        // the request count stays at the loop's 1.
        pdf.setLastModified(System.currentTimeMillis() - 800_000);
        open("guide.pdf");
        assertNotNull(viewerStarted());
        assertEquals(1, requests("guide.pdf"));
        // 1 000 000 ms is 1000 s, past 900 s, so the file is fetched again and the count becomes
        // 2.
        pdf.setLastModified(System.currentTimeMillis() - 1000_000);
        open("guide.pdf");
        assertNotNull(viewerStarted());
        assertEquals(2, requests("guide.pdf"));
    }

    @Test
    public void noViewerFailedDownloadCancelAndNoStorage() throws Exception {
        start("application/pdf");
        // Only PDF has a viewer here, so the spreadsheet ends in the no-app toast.
        open("sheet.xls");
        assertTrue(toastShown(R.string.extFile_no_app_found));
        open("missing.pdf");
        assertTrue(toastShown(R.string.download_file_error));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The toast count before the cancel proves that cancelling adds no toast.
        int toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size();
        // Queued AsyncTasks go into a list that is never run, so the download stays pending while
        // its dialog is cancelled.
        ShadowPausedAsyncTask.overrideExecutor(new ArrayList<Runnable>()::add); // the download has not begun
        open("guide.pdf");
        ShadowDialog.getLatestDialog().cancel();
        // Idling the main looper lets the cancel and dismiss callbacks run before the checks.
        ShadowLooper.idleMainLooper();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(toasts, shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size());
        assertNull(shadowOf(activity).getNextStartedActivity());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        open("guide.pdf");
        assertTrue(toastShown(R.string.ext_storage_not_available));
        // Zero also shows that the cancelled download earlier in this test never reached the
        // server.
        assertEquals(0, requests("guide.pdf"));
    }
}
