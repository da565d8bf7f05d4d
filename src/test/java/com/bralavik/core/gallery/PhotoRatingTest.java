/*
 * Exercises voting on album photos in the scroller. Tapping a rating bar sends a RATING request
 * with the photo's rating id. A successful vote is stored in the votes-603239 preferences under
 * vote-<id>-rating and vote-<id>-date. A stored vote disables the bar and restores its stars when
 * the scroller is rebuilt, while one older than 24 hours is ignored. Server refusals and failed
 * requests raise alert dialogs and leave the bar enabled, and voting disabled in CUSTOM_PARAMS
 * hides the bar.
 */
package com.bralavik.core.gallery;

import static com.bralavik.core.gallery.Album.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.RatingBar;

import com.bralavik.core.R;
import com.bralavik.core.utils.Installation;
import com.bralavik.stubs.host.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J7: rating a photo of the album (voting custom params, a ratingId per photo). */
public class PhotoRatingTest extends AppTestBase {

    @Test
    public void voteIsSentSignedAndKeptForADay() {
        Intent album = openAt(0);
        ImageScrollerActivity scroller = Robolectric.buildActivity(ImageScrollerActivity.class, album).setup().get();
        // The figure beside the bar shows the photo's rating from the album data before any vote.
        assertEquals("3.5", text(page(scroller, "Red"), R.id.tvRatingBarVal));
        RatingBar stars = stars(scroller, "Red");
        tapFourStars(stars);
        assertTrue(runUntil(() -> "Thank you for your vote".equals(ShadowToast.getTextOfLatestToast()), 5000)); // the server checked cd
        // Only the prefix up to cd= is matched: rating as a float, then the installation id of
        // this device.
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("/device.cfm?cAction=RATING&app_article_id=603239&ratingid=p1&rating=4.0&udid="
                + Installation.id(scroller) + "&cd=")));
        // A disabled bar keeps the same photo from being rated twice.
        assertFalse(stars.isEnabled());
        // The vote is stored as a whole number keyed by the photo's rating id p1.
        assertEquals(4, votes().getInt("vote-p1-rating", 0));

        // A fresh scroller from the same intent reads the stored vote back.
        RatingBar again = stars(Robolectric.buildActivity(ImageScrollerActivity.class, album).setup().get(), "Red");
        assertEquals(4f, again.getRating(), 0);
        assertFalse(again.isEnabled());
    }

    @Test
    public void aBarOfFourStarsVotesWholeStars() {
        Intent album = openAt(0);
        // The edit is plain text replacement, so the extra must contain "maxStars":5 written
        // exactly that way.
        album.putExtra("CUSTOM_PARAMS", album.getStringExtra("CUSTOM_PARAMS").replace("\"maxStars\":5", "\"maxStars\":4"));
        RatingBar stars = stars(Robolectric.buildActivity(ImageScrollerActivity.class, album).setup().get(), "Red");
        assertEquals(4, stars.getNumStars());
        tapFourStars(stars);
        assertTrue(runUntil(() -> "Thank you for your vote".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(server.requests().stream().anyMatch(r -> r.contains("&ratingid=p1&rating=3.0&")));
        assertEquals(3, votes().getInt("vote-p1-rating", 0));
    }

    /** A vote older than 24 h, the server's errorMsg, a failed request, voting off. */
    @Test
    public void oldVoteRefusedVoteFailedRequestAndVotingOff() {
        Intent album = openAt(1);
        // A rating of 2 dated 25 hours ago is past the one-day window. commit writes it before the
        // scroller reads it.
        votes().edit().putLong("vote-p1-date", System.currentTimeMillis() - 25 * 3600 * 1000L).putInt("vote-p1-rating", 2).commit();
        ImageScrollerActivity scroller = Robolectric.buildActivity(ImageScrollerActivity.class, album).setup().get();
        RatingBar red = stars(scroller, "Red");
        assertTrue(red.isEnabled());
        assertEquals(0f, red.getRating(), 0);

        RatingBar blue = stars(scroller, "Blue");
        // Blue's vote is refused by the server's errorMsg; its stars reset to zero and the bar
        // stays enabled.
        tapFourStars(blue);
        assertEquals("Voting for this photo has closed", alertAfterVote());
        assertEquals(0f, blue.getRating(), 0);
        assertTrue(blue.isEnabled());

        // A failing request gives the send-error alert and keeps the old p1 vote unchanged.
        server.setFailing(true);
        tapFourStars(red);
        assertEquals("There was an error sending the vote to the server", alertAfterVote());
        assertTrue(red.isEnabled());
        assertEquals(2, votes().getInt("vote-p1-rating", 0)); // the old vote stays

        // CUSTOM_PARAMS with voting.enable false hides the whole rating container on the page.
        album.putExtra("CUSTOM_PARAMS", "{\"voting\":{\"enable\":false,\"maxStars\":5,\"thankYouAlert\":\"Thanks\"}}");
        scroller = Robolectric.buildActivity(ImageScrollerActivity.class, album).setup().get();
        assertFalse(shows(page(scroller, "Red"), R.id.ratingBarOuter));
    }

    private static RatingBar stars(ImageScrollerActivity scroller, String photo) {
        return page(scroller, photo).findViewById(R.id.ratingBar);
    }

    /** The user's tap at 70 % of the bar: 4 of 5 stars, 3 of 4. */
    private static void tapFourStars(RatingBar bar) {
        long t = SystemClock.uptimeMillis();
        // At 70 % of the width a five-star bar gets 0.7 × 5 = 3.5, shown as 4 whole stars; a
        // four-star bar gets 0.7 × 4 = 2.8, shown as 3.
        float x = bar.getWidth() * 0.7f;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 5, 0));
    }

    private static String alertAfterVote() {
        // Clearing earlier dialogs first makes the wait below see only the dialog raised by this
        // vote.
        ShadowAlertDialog.reset();
        assertTrue(runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static SharedPreferences votes() {
        // Mode 0 is MODE_PRIVATE; the scroller reads and writes vote-<id>-* in this file.
        return RuntimeEnvironment.getApplication().getSharedPreferences("votes-603239", 0);
    }
}
