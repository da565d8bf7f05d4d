/*
 * Describes one tag and the image names for its selected and unselected states, read from a JSON
 * object. parseTagsJson turns a JSON array string into a list of these. The Drawable fields and
 * selectedTagGroup are never set by this code, so callers fill them in later.
 */
package com.bralavik.core.type;

import android.graphics.drawable.Drawable;

import com.bralavik.core.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagDetails{
	public String tag;
	public String selectedTagGroup;
	public String selectedImage;
	public String unselectedImage;
	// special attributes (not in json)
	public Drawable selectedImageDrawable;
	public Drawable unselectedImageDrawable;

	protected static String getLogTag() {
		return "TagDetails";
	}
	protected static void logError(String msg){
		Utils.logError(getLogTag(), msg);
	}

	
	public TagDetails(){}
	
	public TagDetails(JSONObject jTagDetails){
		this.tag = Utils.getJsonStringVal(jTagDetails, "tag");
		this.selectedImage = Utils.getJsonStringVal(jTagDetails, "selectedImage");
		this.unselectedImage = Utils.getJsonStringVal(jTagDetails, "unselectedImage");
	}
	
	/**
	 * Never returns null: empty or unparsable input gives an empty list. Items that are not
	 * objects are logged and skipped, and the rest are kept. For example, ["x",{"tag":"a"}] yields
	 * one TagDetails with tag "a".
	 */
	public static ArrayList<TagDetails> parseTagsJson(String tagsJson){
		ArrayList<TagDetails> tagDetails = new ArrayList<TagDetails>();
		if (!Utils.isEmpty(tagsJson)) {
			// convert from string to jsonarray
			JSONArray jTags = null;
			try {
				jTags = new JSONArray(tagsJson);
			} catch (JSONException e) {logError("[parseTagsJson]. An exception occurred while decoding json exception: " + e.getMessage() + ". JSON= " + tagsJson);}
			// iterate through all tags and add them to tags
			if (jTags != null) {
				// If the string failed to parse, jTags is still null and no items are read.
				for (int i = 0; i < jTags.length(); i++) {
					try {
					    JSONObject jTagDetails = jTags.getJSONObject(i);
					    TagDetails td = new TagDetails(jTagDetails);
					    tagDetails.add(td);
					} catch (JSONException e) {logError("[parseTagsJson]. An exception occurred while decoding json item exception: " + e.getMessage());}
				}
			}
		}
		return tagDetails;
	}
	
}
