/*
 * Holds a map point, made of an optional position plus a title, description and tag, that can pass
 * between activities as a Parcelable and be turned into marker options. setLatLng stores a
 * position outside the valid ranges as null. In parcel form a null position is written as the
 * sentinel pair 91/181, and the Parcel constructor turns that pair back into null.
 */
package com.bralavik.core.maps;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class ABMapPoint implements Parcelable {
  /**
   * Sentinels outside the valid ranges: they mark a null position in the parcel and serve as
   * starting minimums in ABMapActivity.
   */
  public static final double INVALID_LATITUDE = 91;
  public static final double INVALID_LONGITUDE = 181;
  public static final double MIN_LATITUDE = -90;
  public static final double MAX_LATITUDE = 90;
  public static final double MIN_LONGITUDE = -180;
  public static final double MAX_LONGITUDE = 180;

  private LatLng mLatLng;
  private String mTitle;
  private String mDescription;
  private String mTag;

  public ABMapPoint(){
  }

  /**
   * Reads fields in the order writeToParcel writes them: latitude, longitude, title, description,
   * tag. A change to one side needs the same change on the other.
   */
  public ABMapPoint(Parcel in) {
    double lat = in.readDouble();
    double lng = in.readDouble();
    mTitle = in.readString();
    mDescription = in.readString();
    mTag = in.readString();
    // A position is restored only when neither value equals its sentinel.
    if(lat != INVALID_LATITUDE && lng != INVALID_LONGITUDE){
      mLatLng = new LatLng(lat, lng);
    }
  }

  /**
   * Takes the location's coordinates as given, without the range check in setLatLng.
   */
  public ABMapPoint(Location location, String title, String contents){
    this(
       new LatLng(location.getLatitude(),location.getLongitude()),
       title, contents);
  }

  /**
   * Goes through setLatLng's range check; for example, latitude 95 leaves the position null.
   */
  public ABMapPoint(double lat, double lng, String title, String description) {
    this((LatLng) null, title, description);
    setLatLng(lat, lng);
  }

  public ABMapPoint(LatLng marker, String title,
     String description) {
    mLatLng = marker;
    mTitle = title;
    mDescription = description;
  }

  public MarkerOptions getMarkerOptions(){
    return new MarkerOptions().position(this.getLatLng())
          .title(this.getTitle())
          .snippet(this.getDescription());
  }

  public LatLng getLatLng() {
    return mLatLng;
  }

  /**
   * Both values must lie within range, with the bounds included, or the position becomes null.
   */
  public void setLatLng(double lat, double lng){
    if(lat >= MIN_LATITUDE && lat <= MAX_LATITUDE &&
       lng >= MIN_LONGITUDE && lng <= MAX_LONGITUDE){
      mLatLng = new LatLng(lat, lng);
    }
    else{
      mLatLng = null;
    }
  }

  public String getTitle() {
    return mTitle;
  }

  public void setTitle(String title) {
    this.mTitle = title;
  }

  public String getDescription() {
    return mDescription;
  }

  public void setDescription(String description) {
    this.mDescription = description;
  }
  public String getTag() {
    return mTag;
  }

  public void setTag(String tag) {
    this.mTag = tag;
  }

  /**
   * A point is valid only with a position and a non-empty title; description and tag are not
   * checked.
   */
  public boolean isValid(){
    boolean valid = false;
    if(mLatLng != null && mTitle != null
       && !mTitle.isEmpty()){
      valid = true;
    }
    return valid;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // A null position is written as the sentinel pair, so the reader always finds two doubles
    // first.
    double lat = INVALID_LATITUDE;
    double lng =  INVALID_LONGITUDE;

    if(mLatLng != null){
      lat = mLatLng.latitude;
      lng = mLatLng.longitude;
    }

    out.writeDouble(lat);
    out.writeDouble(lng);
    out.writeString(mTitle);
    out.writeString(mDescription);
    out.writeString(mTag);

  }

  public static final Parcelable.Creator<ABMapPoint> CREATOR =
     new Parcelable.Creator<ABMapPoint>() {

       @Override
       public ABMapPoint createFromParcel(Parcel in) {
         return new ABMapPoint(in);
       }

       @Override
       public ABMapPoint[] newArray(int size) {
         return new ABMapPoint[size];
       }
     };

}
