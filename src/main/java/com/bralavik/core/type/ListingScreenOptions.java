/*
 * Carries listing-screen settings: display type, cache expiration age, rpp and photos, all
 * starting as null or zero.
 */
package com.bralavik.core.type;

import com.bralavik.core.gallery.ImageDetails;

import java.util.ArrayList;

public class ListingScreenOptions extends ScreenOptionsBase {

	public enum ScreenType {
		HTML5, PHOTO_GRID
	};

	public ScreenType screenType = null;
	public int cacheExpirationAge = 0;
	public int rpp = 0;
	public ArrayList<ImageDetails> photos = null;
}
