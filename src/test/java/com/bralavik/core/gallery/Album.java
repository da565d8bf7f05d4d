package com.bralavik.core.gallery;

import static com.bralavik.core.Started.next;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.bralavik.app603239.MainActivity;
import com.bralavik.core.R;
import com.bralavik.core.Started;

import org.robolectric.Robolectric;

/** The Photos listing (screen 1003) opened from the menu, as the user does. */
final class Album {

    private Album() {
    }

    /** Menu > Photos, then a tap on the photo at position in the grid: the scroller's intent. */
    static Intent openAt(int position) {
        Intent grid = openGrid();
        ImageGridActivity activity = Robolectric.buildActivity(ImageGridActivity.class, grid).setup().get();
        // The grid position is zero-based, and the click makes the grid start the scroller.
        shadowOf((GridView) activity.findViewById(R.id.gridview)).performItemClick(position);
        return next(activity);
    }

    /** Menu > Photos: the grid's intent. */
    static Intent openGrid() {
        MainActivity main = Started.main();
        // 103 is the menu item that opens Photos.
        shadowOf(main).clickMenuItem(103);
        return next(main);
    }

    /** The scroller page whose header reads header. */
    static View page(ImageScrollerActivity scroller, String header) {
        ViewPager pager = scroller.findViewById(R.id.galleryPager);
        // Only the pages the pager has already built are its children, so a page far from the
        // current one is not found.
        for (int i = 0; i < pager.getChildCount(); i++)
            if (header.equals(text(pager.getChildAt(i), R.id.imageScrollerViewHeaderText)))
                return pager.getChildAt(i);
        // This always fails with the message. The return only satisfies the compiler.
        assertNotNull("no page " + header, null);
        return null;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static boolean shows(View view, int id) {
        // An id missing from the view throws instead of returning false.
        return view.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
