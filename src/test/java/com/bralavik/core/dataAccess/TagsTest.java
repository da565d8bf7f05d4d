/*
 * Checks the tag items that a screen's tags add to MainActivity's options menu. Each test opens
 * News from the menu, waits for the tag icons to download, then taps tag items and checks two
 * things: the JavaScript call the page received and the icon that was swapped in. Items are found
 * by their menu id, and icons are told apart by sampling one pixel. Reflection on mTagHelper
 * clears the tags so the menu can be rebuilt without them.
 */
package com.bralavik.core.dataAccess;

import static com.bralavik.core.Started.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.MenuItem;

import com.bralavik.app603239.MainActivity;
import com.bralavik.core.AppActivityBase;
import com.bralavik.stubs.host.AppTestBase;
import com.bralavik.stubs.host.ShadowHostWebView;

import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Field;

/** J9: the app's tags (onScreenLoadingFinished) on a screen with enableTagging (News: favourite selected, later not). */
public class TagsTest extends AppTestBase {

    private static final int ON = 0xfffac800, OFF = 0xffc8c8c8; // the colours of tag_on.png and tag_off.png
    /**
     * NEWS opens the News screen; the other three ids are the tag items that screen shows.
     */
    private static final int NEWS = 102, FAVOURITE = 201, LATER = 202, EDITORS_PICK = 203;

    @Test
    public void tagItemsShowTheirStateAndTagOrUntag() throws Exception {
        MainActivity main = main();
        shadowOf(main).clickMenuItem(NEWS);
        // Polling on the later item's icon waits out the icon downloads before anything is read.
        assertTrue(runUntil(() -> icon(main, LATER) == OFF, 5000));
        assertEquals("favourite", menu(main).findItem(FAVOURITE).getTitle());
        assertEquals(ON, icon(main, FAVOURITE));
        // Icons are fetched through getImage.cfm at 24x24, with the image path URL-encoded.
        assertTrue(server.requests().contains("/getImage.cfm?image=%2Fimages%2Ftag_on.png&iWidth=24&iHeight=24&android_ver=111"));

        shadowOf(main).clickMenuItem(LATER);
        // A tag call passes the app id, the tag and its group; the untag call below passes no
        // group.
        assertTrue(runUntil(() -> called("onTagButtonClick(603239, 'later', 'news')") && icon(main, LATER) == ON, 5000));
        shadowOf(main).clickMenuItem(FAVOURITE);
        assertTrue(runUntil(() -> called("onUntagButtonClick(603239, 'favourite')") && icon(main, FAVOURITE) == OFF, 5000));

        Field tags = AppActivityBase.class.getDeclaredField("mTagHelper");
        tags.setAccessible(true);
        ((TagHelper) tags.get(main)).setTags(main, null); // no tags: the menu has no tag items
        // The menu is only rebuilt once it is invalidated.
        main.invalidateOptionsMenu();
        assertTrue(runUntil(() -> menu(main).findItem(FAVOURITE) == null, 5000));
    }

    /** A tag with an apostrophe stays one single-quoted JS string; on the next start the icons come from the disk cache. */
    @Test
    public void apostropheIsEscapedAndIconsAreCached() throws Exception {
        server.data().getJSONObject("apps").getJSONObject("603239").getJSONArray("tags").put(new JSONObject()
                .put("tag", "editor's pick").put("selectedImage", "/images/tag_on.png").put("unselectedImage", "/images/tag_off.png"));
        // The groups list has one entry per tag, in the same order, separated by "|".
        server.data().getJSONObject("screens").getJSONObject("1002").getJSONObject("options")
                .put("availableTags", "favourite,later,editor's pick").put("availableTagGroups", "news|news|news");
        MainActivity main = main();
        shadowOf(main).clickMenuItem(NEWS);
        assertTrue(runUntil(() -> icon(main, EDITORS_PICK) == OFF, 5000));
        shadowOf(main).clickMenuItem(EDITORS_PICK);
        // In Java source the text reads 'editor\'s pick', so the apostrophe is backslash-escaped
        // inside the single-quoted argument.
        assertTrue(runUntil(() -> called("onTagButtonClick(603239, 'editor\\'s pick', 'news')") && icon(main, EDITORS_PICK) == ON, 5000));
        shadowOf(main).clickMenuItem(EDITORS_PICK);
        assertTrue(runUntil(() -> called("onUntagButtonClick(603239, 'editor\\'s pick')"), 5000));

        // Counts the tag_on and tag_off downloads so far; an equal count after the second start
        // means no icon was fetched again.
        long iconRequests = server.requests().stream().filter(r -> r.contains("tag_o")).count();
        MainActivity again = main();
        shadowOf(again).clickMenuItem(NEWS);
        assertTrue(runUntil(() -> icon(again, EDITORS_PICK) == OFF, 5000));
        assertEquals(iconRequests, server.requests().stream().filter(r -> r.contains("tag_o")).count());
    }

    private static boolean called(String call) {
        return ShadowHostWebView.scriptCalls().contains("oGlobals.oAndroidApi." + call);
    }

    /** The colour of a tag item's icon, 0 while it has none. */
    private static int icon(Activity a, int id) {
        MenuItem item = menu(a).findItem(id);
        // The icon is a 24x24 bitmap, so pixel (5, 5) falls inside it.
        return item == null || item.getIcon() == null ? 0 : ((BitmapDrawable) item.getIcon()).getBitmap().getPixel(5, 5);
    }
}
