package com.bralavik.core.activityHelper;

import static com.bralavik.core.Started.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;

import com.bralavik.app603239.MainActivity;
import com.bralavik.core.AppActivityBase;
import com.bralavik.core.type.ListingScreenOptions;
import com.bralavik.core.type.ScreenOptionsBase;
import com.bralavik.stubs.host.AppTestBase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;

/** J10: the screen buttons of screen 5001: Mail (20 px icon), Call (no icon), Help (36 px icon). */
public class ScreenButtonsTest extends AppTestBase {

    private JSONObject support;

    @Before
    public void supportScreen() throws Exception {
        // Screen 5001's options, used by both tests.
        support = server.data().getJSONObject("screens").getJSONObject("5001").getJSONObject("options");
    }

    /** A page button without an icon is dropped; the others become items with their icons and run their ttUrl. */
    @Test
    public void buttonsBecomeItemsWithIconsAndRunTheirAction() {
        MainActivity main = main();
        page(main, "listingScreenLoaded", support.toString());
        // Item 302 is the last one added, so the list is complete once it is present.
        assertTrue(runUntil(() -> menu(main).findItem(302) != null, 5000));
        assertEquals("Mail", menu(main).findItem(301).getTitle());
        assertEquals(20, width(menu(main).findItem(301)));
        assertEquals("Help", menu(main).findItem(302).getTitle());
        assertEquals(36, width(menu(main).findItem(302)));
        // The icon path is URL-encoded into getImage.cfm.
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("/getImage.cfm?image=%2Fbuttons%2Fhelp.png&")));

        // Help's action is a mail to the help address.
        shadowOf(main).clickMenuItem(302);
        Intent mail = next(main);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"help@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    /** Mend: with a button without an icon among them, each button keeps its own icon and id; a later list gets none of them. */
    @Test
    public void eachButtonGetsItsOwnIcon() throws Exception {
        MainActivity main = main();
        ListingScreenOptions options = new ListingScreenOptions();
        options.setActionsFromJson(support.getJSONObject("actions"));
        options.setCustomElementsFromJson(support.getJSONArray("customElements"));
        ArrayList<ScreenOptionsBase.CustomElement> buttons = options.getCustomElements(ScreenOptionsBase.CustomElementType.SCREEN_BUTTON);
        ScreenOptionsBase.CustomElement call = options.new CustomElement();
        call.type = ScreenOptionsBase.CustomElementType.SCREEN_BUTTON;
        call.position = ScreenOptionsBase.CustomElementPosition.RIGHT;
        call.title = "Call";
        call.action = options.actions.get("call");
        // Call without an icon goes between Mail and Help.
        buttons.add(1, call);
        Field field = AppActivityBase.class.getDeclaredField("mCustomScreenButtons");
        field.setAccessible(true);
        // The buttons are set directly, without a page call.
        CustomScreenButtons screenButtons = (CustomScreenButtons) field.get(main);
        screenButtons.setScreenButtons(buttons);

        assertTrue(runUntil(() -> menu(main).findItem(303) != null, 5000));
        assertEquals(20, width(menu(main).findItem(301)));
        // Ids follow list positions: Mail 301, Call 302 (no item, as it has no icon), Help 303.
        assertNull(menu(main).findItem(302));
        assertEquals("Help", menu(main).findItem(303).getTitle());
        assertEquals(36, width(menu(main).findItem(303)));

        // next buttons without icons: no item takes an icon of the buttons before
        screenButtons.setScreenButtons(new ArrayList<>(buttons.subList(1, 2)));
        // Items from the previous list are removed.
        assertTrue(runUntil(() -> menu(main).findItem(303) == null, 5000));
        assertNull(menu(main).findItem(301));
    }

    private static int width(MenuItem item) {
        // 0 stands for no icon.
        return item.getIcon() == null ? 0 : item.getIcon().getIntrinsicWidth();
    }
}
