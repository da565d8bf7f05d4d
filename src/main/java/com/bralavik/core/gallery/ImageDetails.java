/*
 * Holds one image's url, title, summary and free-form custom parameters, and carries them between
 * Android components as a Parcelable. The Parcel constructor and writeToParcel handle the four
 * strings in the same order, url, title, summary, then custom params, and CREATOR rebuilds
 * instances through that constructor, so both sides must change together. Only the url decides
 * validity.
 */
package com.bralavik.core.gallery;

import android.os.Parcel;
import android.os.Parcelable;

public class ImageDetails implements Parcelable {

  private String mUrl;
  private String mTitle;
  private String mSummary;
  private String mCustomParams;

  public ImageDetails() {

  }

  /**
   * Reads fields in exactly the order writeToParcel writes them; reordering either side would
   * silently swap values between fields.
   */
  public ImageDetails(Parcel source) {
    mUrl = source.readString();
    mTitle = source.readString();
    mSummary = source.readString();
    mCustomParams = source.readString();
  }

  public ImageDetails(String url, String title) {
    mUrl = url;
    mTitle = title;
  }

  public ImageDetails(String url, String title, String summary) {
	    mUrl = url;
	    mTitle = title;
	    mSummary = summary;
	  }

  public String getTitle() {
    return mTitle;
  }

  public void setTitle(String value) {
    mTitle = value;
  }

  public String getSummary() {
    return mSummary;
  }

  public void setSummary(String value) {
	    mSummary = value;
  }

  public String getCustomParams() {
    return mCustomParams;
  }

  public void setCustomParams(String value) {
    mCustomParams = value;
  }

  public String getUrl() {
    return mUrl;
  }

  public void setUrl(String value) {
    mUrl = value;
  }

  /**
   * Returns true if the image is valid, url should atleast have value for a image to be valid
   */
  public boolean isValid() {
    boolean valid = false;

    // A url of "  " trims to empty and counts as invalid; a null title or summary never affects
    // the result.
    if (mUrl != null && !mUrl.trim().isEmpty())
      valid = true;

    return valid;
  }
  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(mUrl);
    dest.writeString(mTitle);
    dest.writeString(mSummary);
    dest.writeString(mCustomParams);
  }

  public static final Parcelable.Creator<ImageDetails> CREATOR = new Parcelable.Creator<ImageDetails>() {
    @Override
    public ImageDetails createFromParcel(Parcel source) {
      return new ImageDetails(source);
    }

    @Override
    public ImageDetails[] newArray(int size) {
      return new ImageDetails[size];
    }
  };

}
