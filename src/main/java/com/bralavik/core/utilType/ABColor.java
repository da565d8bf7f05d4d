/*
 * Turns a color code into an Android color int and records whether the code was accepted. Empty
 * input and unparsable codes give transparent and invalid, while "none" gives transparent and
 * valid.
 */
package com.bralavik.core.utilType;

import android.graphics.Color;

import com.bralavik.core.utils.Utils;

public class ABColor extends ABBase{
	private int mColor;
	private boolean mIsValid = false;
	private String mColorCode = null;

	@Override
	protected String getLogTag(){
		return "ABColor";
	}

	public ABColor(String colorCode){
		if (Utils.isEmpty(colorCode)) {
			mColor = Color.TRANSPARENT;
			mIsValid = false;
		} else {
			if (colorCode.equalsIgnoreCase("none")) {
				mColor = Color.TRANSPARENT;
				mIsValid = true;
			} else {

				String colorCodeWithHash = new String(colorCode);
				// A missing hash is added, so "ff0000" and "#ff0000" parse the same way.
				// getColorCode returns the hashed form, and stays null for "none" and for failed
				// codes.
				if (!colorCodeWithHash.startsWith("#")) {colorCodeWithHash = "#" + colorCodeWithHash;}

				try{
					mColor = Color.parseColor(colorCodeWithHash);
					mColorCode = colorCodeWithHash;
					mIsValid = true;
				}catch(java.lang.IllegalArgumentException e){
					mColor = Color.TRANSPARENT;
					mIsValid = false;
				}

			}
		}
	}

	public int getColor() {
		return mColor;
	}

	/**
	 * Keeps the RGB parts and replaces the alpha. For example, alpha 128 on opaque red gives
	 * 0x80FF0000.
	 */
	public int getColorWithAlpha(int alpha) {
		int alphaColor =  Color.argb(alpha, Color.red(mColor), Color.green(mColor), Color.blue(mColor));
		return alphaColor;
	}

	public String getColorCode() {
		return mColorCode;
	}

	public boolean isValid() {
		return mIsValid;
	}
}
