package com.bralavik.stubs.host;

// The app's start (mvn -B test -Pstart): server stand-in, MainApplication and MainActivity under
// Robolectric, the main looper run until the first screen (or the failed view) shows, then what a
// user would see is printed. With -DserverFailing=true the server answers HTTP 500 to everything.

import android.app.Dialog;
import android.support.v7.app.ActionBar;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.bralavik.app603239.MainActivity;
import com.bralavik.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartLauncher extends AppTestBase {

    @Test
    public void start() {
        server.setFailing(Boolean.getBoolean("serverFailing"));
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        boolean shown = runUntil(() -> visible(activity, R.id.webViewPlaceholderOuter) || visible(activity, R.id.webViewLoadingFailed), 30000);
        runUntil(() -> false, 1500); // let the first screen's answers and the menu icons arrive

        StringBuilder out = new StringBuilder("\n==== App 603239 started (server stand-in on 127.0.0.1:" + server.port() + ") ====\n");
        ActionBar actionBar = activity.getSupportActionBar();
        View custom = actionBar.getCustomView();
        out.append("Action bar:     ").append(actionBar.isShowing() ? "shown" : "hidden")
                .append(", title \"").append(custom instanceof TextView ? ((TextView) custom).getText() : actionBar.getTitle()).append("\"\n");
        out.append("Showing:        ").append(visible(activity, R.id.webViewLoadingFailed) ? "FAILED view" + (visible(activity, R.id.btnRetryload) ? " with retry button" : "")
                : visible(activity, R.id.webViewPlaceholderOuter) ? "wrapper (start page WebView)"
                : visible(activity, R.id.imgSplashImage) ? "splash" : "nothing").append('\n');
        out.append("Current screen: ").append(ShadowHostWebView.currentScreenId()).append('\n');
        Menu menu = shadowOf(activity).getOptionsMenu();
        if (menu == null) {
            menu = new MenuBuilder(activity);
            activity.onCreateOptionsMenu(menu);
        }
        out.append("Menu:\n");
        appendMenu(out, menu, "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        out.append("Loading dialog: ").append(dialog != null && dialog.isShowing() ? "shown" : "not shown").append('\n');
        int toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size();
        out.append("Toasts:         ").append(toasts).append(toasts > 0 ? ", last \"" + ShadowToast.getTextOfLatestToast() + "\"" : "").append('\n');
        out.append("Last page script calls:\n");
        List<String> calls = ShadowHostWebView.scriptCalls();
        for (String call : calls.subList(Math.max(0, calls.size() - 8), calls.size()))
            out.append("  ").append(call.length() > 120 ? call.substring(0, 117) + "..." : call).append('\n');
        System.out.println(out);
        assertTrue("neither the wrapper nor the failed view showed within 30 s", shown);
    }

    private static boolean visible(MainActivity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    private static void appendMenu(StringBuilder out, Menu menu, String indent) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            out.append(indent).append(item.getTitle()).append(item.getIcon() != null ? " [icon]" : "").append('\n');
            if (item.hasSubMenu())
                appendMenu(out, item.getSubMenu(), indent + "  ");
        }
    }
}
