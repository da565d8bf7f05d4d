/*
 * Holds one screen's display options: ads, map points, tags, custom elements and actions, filled
 * from JSON by the setters. Each setter rebuilds its collection rather than merging into it,
 * except setCustomAdsFromJson, which only overwrites its fields when given an object.
 * setCustomElementsFromJson resolves each element's actionKey against the current actions table,
 * so setActionsFromJson has to run first, or every element gets a null action and is dropped as
 * invalid. getCustomElements then reads the stored list filtered by type.
 */
package com.bralavik.core.type;

import com.bralavik.core.maps.ABMapPoint;
import com.bralavik.core.utilType.ABBase;
import com.bralavik.core.utils.Utils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScreenOptionsBase extends ABBase {
	public Boolean enableAds = false;
	public String admobCode = null;
	public String title = null;
	public Boolean enableMap = false;
	public ArrayList<ABMapPoint> mapPoints = null;
	public Boolean enableTagging = false;
	public String availableTags = null;
	public String availableTagGroups = null;
	public String selectedTags = null;
	public ArrayList<CustomElement> customElements = null;
	public Hashtable<String, Action> actions = null;
	public String bralavikClass = null;
	public JSONObject customParams = null;
	public String screenId = null;
	public String drillDownUrl = null;
	public String customAdsXml = null;
	public String customAdsXmlImageTag = null;
	public String customAdsXmlUrlTag = null;
	public Integer customAdsHeight = null;
	public Boolean forceDelayedRedraw = false;
	/**
	 * Starts as null, unlike the other Boolean flags, which start false.
	 */
	public Boolean requiresAuthentication = null;

	public enum CustomElementType{SCREEN_BUTTON};
	public enum CustomElementPosition{RIGHT};

	@Override
	protected String getLogTag(){
		return "ScreenOptionsBase";
	}

	@Override
    protected boolean isLoggingEnabled(){
    	return DEBUG_LOGGING_ENABLED;
    }
	/**
	 * With this false, logMsg output for this class is suppressed, while logError and logWarning
	 * still log.
	 */
	private final static boolean DEBUG_LOGGING_ENABLED = false;

	/**
	 * Empty collections are created up front so getCustomElements and the action lookup work
	 * before any JSON has been applied.
	 */
	public ScreenOptionsBase(){
		mapPoints = new ArrayList<ABMapPoint>();
		customElements = new ArrayList<CustomElement>();
		actions = new Hashtable<String, Action>();
	}

	/**
	 * Builds a new list on each call, so callers can change it without touching the stored one.
	 * Stored elements always have a non-null type, because isValid rejects the others.
	 */
	public ArrayList<CustomElement> getCustomElements(CustomElementType element){
		ArrayList<CustomElement> filteredCustomElements = new ArrayList<CustomElement>();

		for (int i = 0; i < customElements.size(); i++) {
			if (customElements.get(i).type == element) {
				filteredCustomElements.add(customElements.get(i));
			}
		}

		return filteredCustomElements;
	}

	public void setCustomElementsFromJson(JSONArray jCustomElements){
		// The list is replaced before the null check, so passing null clears any earlier elements.
		customElements =new ArrayList<CustomElement>();
		if (jCustomElements != null) {
			for (int i = 0; i < jCustomElements.length(); i++) {
				JSONObject jCustomElement = null;
				try {
			    	jCustomElement = jCustomElements.getJSONObject(i);
				} catch (JSONException e) {logError("[setCustomElementsFromJson]. An exception occurred while decoding CustomElement json exception: " + e.getMessage());}

				// An entry that is not a JSON object is logged and skipped, and the remaining
				// entries are still read.
				if (jCustomElement != null) {
					String type = Utils.getJsonStringVal(jCustomElement,	"type");
					String position = Utils.getJsonStringVal(jCustomElement,	"position");
					String actionKey = Utils.getJsonStringVal(jCustomElement,	"actionKey");

					CustomElement customElement = new CustomElement();
					customElement.title = Utils.getJsonStringVal(jCustomElement, "title");
					customElement.customIcon = Utils.getJsonStringVal(jCustomElement, "customIcon");
					// A missing width or height gives -1.
					customElement.widthDp = Utils.getJsonIntVal(jCustomElement, "width", -1);
					customElement.heightDp = Utils.getJsonIntVal(jCustomElement, "height", -1);
					// Only "screenButton" and "right" are recognised, in any letter case. Any
					// other value leaves type or position null, and isValid then drops the
					// element.
					if (type!= null && type.equalsIgnoreCase("screenButton")) {customElement.type = CustomElementType.SCREEN_BUTTON;}
					if (position!=null && position.equalsIgnoreCase("right")) {customElement.position = CustomElementPosition.RIGHT;}
					// Looked up in the table built by setActionsFromJson. A key with no matching
					// action leaves action null, and the element is dropped.
					customElement.action = actions.get(actionKey);

					if (customElement.isValid()) {
						customElements.add(customElement);						
					}
				}
			}
		}
	}

	/**
	 * A null argument leaves the previous ad settings as they were.
	 */
	public void setCustomAdsFromJson(JSONObject jCustomAds){
		if (jCustomAds != null) { 
			customAdsXml = Utils.getJsonStringVal(jCustomAds, "feedURL");
			customAdsXmlImageTag = Utils.getJsonStringVal(jCustomAds, "imageTag");
			customAdsXmlUrlTag = Utils.getJsonStringVal(jCustomAds, "urlTag");
			customAdsHeight = Utils.getJsonIntVal(jCustomAds,"height");
		}
	}

	/**
	 * Needs all three strings to be non-empty; the height is not checked.
	 */
	public boolean hasCustomAds(){
		return !Utils.isEmpty(customAdsXml) && !Utils.isEmpty(customAdsXmlImageTag) && !Utils.isEmpty(customAdsXmlUrlTag);
	}

	public void setActionsFromJson(JSONObject jActions){
		// Each JSON key becomes the action's key. An entry whose value is not an object is
		// skipped.
		actions = new Hashtable<String, Action>();
		if (jActions!=null) {
			Iterator<String> iterKeys = jActions.keys();
			while(iterKeys.hasNext()) {
				String actionKey = iterKeys.next();
				JSONObject jAction = Utils.getJsonObjectVal(jActions, actionKey);
				if (jAction != null) {
					Action action = new Action();
					action.actionKey = actionKey;
					action.ttUrl = Utils.getJsonStringVal(jAction,"ttUrl");
					// The whole object is kept so callers can read fields beyond ttUrl.
					action.actionJson = jAction;
					// ttUrl is not required for an action to be valid.
					if (action.isValid()){
						actions.put(action.actionKey, action);
					}
				}
			}
		}
	}

	/**
	 * An inner (non-static) class, so each instance belongs to a ScreenOptionsBase. It is valid
	 * only with a non-empty key and a non-null JSON object.
	 */
	public class Action{
		public String actionKey = null;
		public String ttUrl = null;
		public JSONObject actionJson = null;
		private boolean isValid (){
			boolean valid = false;
			if (!Utils.isEmpty(actionKey) && actionJson!=null){
				valid = true;
			}
			return valid;
		}
	}

	/**
	 * Valid only when type, position, icon, action and title are all set. Width and height are
	 * optional and stay -1 when absent.
	 */
	public class CustomElement{
		public CustomElementType type = null;
		public CustomElementPosition position = null;
		public String customIcon = null;
		public Action action = null;
		public String title = null;
		public int widthDp = -1;
		public int heightDp = -1;

		private boolean isValid (){
			boolean valid = false;
			if (type!=null && position!=null && !Utils.isEmpty(customIcon) && action!=null && !Utils.isEmpty(title)){
				valid = true;
			}
			return valid;
		}
	}
}
