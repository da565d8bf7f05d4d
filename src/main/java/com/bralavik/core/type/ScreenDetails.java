/*
 * Models one app screen and converts it between three forms: a server JSON object, a row of the
 * SQLite "screen" table, and ContentValues for writing that row. The JSON constructor and the
 * parseScreensJson helpers turn downloaded data into instances. getAsContentValues turns an
 * instance into column values, and the Cursor constructor reads a stored row back. getDbTableInfo
 * declares the table, and its column names must stay in step with the keys written by
 * getAsContentValues and read by the Cursor constructor. Some fields live only in memory (tag,
 * icon, subscreens_cache_age_sec), and hideFromAndroid has no column: it is derived again from the
 * stored custom_params.
 */
package com.bralavik.core.type;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

import com.bralavik.core.db.ABDBUtils;
import com.bralavik.core.db.ColumnDefinition;
import com.bralavik.core.db.ColumnDefinition.ColumnType;
import com.bralavik.core.db.IndexDefinition;
import com.bralavik.core.db.TableDefinition;
import com.bralavik.core.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are mutable records with public fields and no synchronization. The JSON and Cursor
 * constructors each set only some fields, so the field initializers below give every other field
 * its starting value.
 */
@SuppressWarnings("unused")
public class ScreenDetails implements Cloneable {
	/**
	 * A free slot where callers can attach any object. It is never written to the database or read
	 * from JSON or a Cursor, and clone copies the reference rather than the object.
	 */
	public Object tag = null;
	public String tab_title = null;
	public String title = null;
	/**
	 * On the JSON path this comes from the key "a_id", while the Cursor path reads the "screenId"
	 * column.
	 */
	public String screenId = null;
	/**
	 * The JSON constructor fills this only when custom_params sets webAppOpenInNewWindow to true;
	 * otherwise it stays null on that path.
	 */
	public String externalUrl = null;
	/**
	 * Taken from JSON "tab_thumbnail", falling back to "thumbnail" when that is empty, so it can
	 * end up equal to the thumbnail field.
	 */
	public String iconUrl = null;
	public String imageUrl = null;
	/**
	 * It has no initializer and the default constructor does not assign it, so Java's default of
	 * false applies until a parsing constructor sets it.
	 */
	public boolean section;
	public String uid = null;
	/**
	 * The JSON constructor never sets it, so a parsed screen has a null path until something
	 * assigns it. Together with uid it feeds getChildrenScreenPath, and it is the second key of
	 * the (appId, path) index.
	 */
	public String path = null;
	public String groupuid = null;
	/**
	 * Derived in both parsing constructors from the "hideFromAndroid" key inside the custom_params
	 * JSON text. There is no column for it, so after a database round trip it is recomputed from
	 * custom_params, and it stays false when custom_params is empty or does not parse.
	 */
	public boolean hideFromAndroid = false;
	/**
	 * Written through ABDBUtils.getSqlDate but never read back by the Cursor constructor, and
	 * never set from JSON.
	 */
	public Date date_inserted = null;
	/**
	 * Stored and read back, but the JSON constructor leaves it at 0; its column also defaults to
	 * 0.
	 */
	public int cache_age_sec = 0;
	public Date expires_on = null;
	/**
	 * Memory only: no constructor reads it, getAsContentValues skips it, and clone shares the same
	 * Drawable instance.
	 */
	public Drawable icon = null;
	/**
	 * Row id read from the "_id" column. getAsContentValues does not put it, so written values
	 * never carry it.
	 */
	public long tblId = 0;
	/**
	 * Set only by the JSON constructor, from "cache_expiration_agefordisplay" (0 when absent). It
	 * is not persisted, so a screen loaded from a Cursor always has 0 here.
	 */
	public int subscreens_cache_age_sec = 0;
	public String drilldown_url = null;
	/**
	 * The JSON key is lowercase "haschildren", while the column is "hasChildren"; the column
	 * defaults to 0.
	 */
	public boolean hasChildren = false;

	public int main_screen_id = 0;
	public String listing_area_stylefordisplay = null;
	public String screen_listing_item_area_bg_colorfordisplay = null;
	public String items_separator_stylefordisplay = null;
	public String self_listing_area_style = null;
	public String summary = null;
	public String published = null;
	public String separator_area_stylefordisplay = null;
	public String thumbnail = null;
	public String summaryfordisplay = null;
	public String self_screen_listing_item_area_bg_color = null;
	public String screen_listing_item_area_alt_bg_colorfordisplay = null;
	public String self_screen_listing_item_area_summary_color = null;
	public String screen_listing_item_area_summary_colorfordisplay = null;
	public String screen_listing_item_area_alt_summary_colorfordisplay = null;
	public String self_screen_listing_item_area_title_color = null;
	public String screen_listing_item_area_title_colorfordisplay = null;
	public String screen_listing_item_area_alt_title_colorfordisplay = null;
	public String self_screen_listing_item_area_date_color = null;
	public String screen_listing_item_area_date_colorfordisplay = null;
	public String screen_listing_item_area_alt_date_colorfordisplay = null;
	public String self_screen_listing_item_area_duration_color = null;
	public String screen_listing_item_area_duration_colorfordisplay = null;
	public String screen_listing_item_area_alt_duration_colorfordisplay = null;
	public String self_screen_listing_item_area_arrow_color = null;
	public String screen_listing_item_area_arrow_colorfordisplay = null;
	public String screen_listing_item_area_alt_arrow_colorfordisplay = null;
	public boolean screen_listing_item_area_show_alternate_row_colorsfordisplay = false;
	/**
	 * Raw JSON text kept as a string. Both parsing constructors decode it into a JSONObject to
	 * derive hideFromAndroid, and on the JSON path also to decide externalUrl. Text that is not a
	 * JSON object only logs an error.
	 */
	public String custom_params = null;
	public String separator_title_colorfordisplay = null;
	public String screen_area_bg_colorfordisplay = null;
	public String screen_listing_item_border_colorfordisplay = null;
	public String list_templatefordisplay = null;
	public boolean show_cell_item_html = false;
	public String cell_item_html = null;
	public int cell_item_height = 0;
	public String listing_alt_area_stylefordisplay = null;
	/**
	 * showChildrenAsTabs compares this case-insensitively with "TABS". Any other value, including
	 * null, counts as not tabs.
	 */
	public String show_children_as = null;
	public String tab_group_stylefordisplay = null;
	public String contentfordisplay = null;
	public String self_content_css_file = null;
	public boolean content_use_link = false;
	public String children_content_css_file = null;
	public String children_content_css_inline = null;
	public boolean children_content_enable_zoom = false;
	public String self_content_enable_zoom = null;
	public String self_enable_sharing = null;
	public String children_show_browser_toolbarfordisplay = null;
	public String link = null;
	
	/**
	 * Gives a screen whose strings are null, numbers zero and flags false. These assignments only
	 * repeat the field initializers, and tag, icon and section are not touched. The other two
	 * constructors do not reset anything and rely on the initializers for every field they skip,
	 * so a new field's default belongs in its initializer.
	 */
	public ScreenDetails() {
		tab_title = title = screenId = externalUrl = 
				iconUrl = imageUrl = uid = path = groupuid = null;
		cache_age_sec = 0;
		hideFromAndroid = false;
		date_inserted = null;
		expires_on = null;
		tblId = 0;
		subscreens_cache_age_sec = 0;
		drilldown_url = null;
		hasChildren = false;
		main_screen_id = 0;
		listing_area_stylefordisplay = null;
		screen_listing_item_area_bg_colorfordisplay = null;
		items_separator_stylefordisplay = null;
		self_listing_area_style = null;
		summary = null;
		published = null;
		separator_area_stylefordisplay = null;
		thumbnail = null;
		summaryfordisplay = null;
		self_screen_listing_item_area_bg_color = null;
		screen_listing_item_area_alt_bg_colorfordisplay = null;
		self_screen_listing_item_area_summary_color = null;
		screen_listing_item_area_summary_colorfordisplay = null;
		screen_listing_item_area_alt_summary_colorfordisplay = null;
		self_screen_listing_item_area_title_color = null;
		screen_listing_item_area_title_colorfordisplay = null;
		screen_listing_item_area_alt_title_colorfordisplay = null;
		self_screen_listing_item_area_date_color = null;
		screen_listing_item_area_date_colorfordisplay = null;
		screen_listing_item_area_alt_date_colorfordisplay = null;
		self_screen_listing_item_area_duration_color = null;
		screen_listing_item_area_duration_colorfordisplay = null;
		screen_listing_item_area_alt_duration_colorfordisplay = null;
		self_screen_listing_item_area_arrow_color = null;
		screen_listing_item_area_arrow_colorfordisplay = null;
		screen_listing_item_area_alt_arrow_colorfordisplay = null;
		screen_listing_item_area_show_alternate_row_colorsfordisplay = false;
		separator_title_colorfordisplay = null;
		screen_area_bg_colorfordisplay = null;
		screen_listing_item_border_colorfordisplay = null;
		list_templatefordisplay = null;
		custom_params = null;
		show_cell_item_html = false;
		cell_item_html = null;
		cell_item_height = 0;
		listing_alt_area_stylefordisplay = null;
		show_children_as = null;
		tab_group_stylefordisplay = null;
		contentfordisplay = null;
		self_content_css_file = null;
		content_use_link = false;
		children_content_css_file = null;
		children_content_css_inline = null;
		children_content_enable_zoom = false;
		self_content_enable_zoom = null;
		self_enable_sharing = null;
		children_show_browser_toolbarfordisplay = null;
		link = null;
	}
	
	/**
	 * Builds a screen from the current row of cData, which must already be positioned on a row.
	 * tblId comes from the table's "_id" column. date_inserted and subscreens_cache_age_sec are
	 * not read back and keep their default values; hideFromAndroid comes from custom_params.
	 */
	public ScreenDetails(Cursor cData)
	{
		// Each value is read by column name through a Utils helper. Renaming a column in
		// getAsContentValues or getDbTableInfo means changing the matching name here too.
		screenId         = Utils.getStringFromCursor(cData, "screenId");
		iconUrl          = Utils.getStringFromCursor(cData, "iconUrl");
		imageUrl         = Utils.getStringFromCursor(cData, "imageUrl");
		externalUrl      = Utils.getStringFromCursor(cData, "externalUrl");
		title            = Utils.getStringFromCursor(cData, "title");
		tab_title        = Utils.getStringFromCursor(cData, "tab_title");
		// Boolean columns are read back with getBooleanFromCursor, matching the Boolean values
		// getAsContentValues puts into these INTEGER columns.
		section          = Utils.getBooleanFromCursor(cData, "section");
		uid              = Utils.getStringFromCursor(cData, "uid");
		path             = Utils.getStringFromCursor(cData, "path");
		groupuid         = Utils.getStringFromCursor(cData, "groupuid");
		// "_id" is the only column read here that getAsContentValues never writes, so its value
		// has to come from the table itself.
		tblId            = Utils.getLongFromCursor(cData, "_id");
		cache_age_sec    = Utils.getIntFromCursor(cData, "cache_age_sec");
		// expires_on is read back, unlike date_inserted, which is written with the same getSqlDate
		// conversion.
		expires_on       = Utils.getDateFromCursor(cData, "expires_on");
		drilldown_url    = Utils.getStringFromCursor(cData, "drilldown_url");
		hasChildren      = Utils.getBooleanFromCursor(cData, "hasChildren");
		main_screen_id   = Utils.getIntFromCursor(cData, "main_screen_id");
		listing_area_stylefordisplay = Utils.getStringFromCursor(cData, "listing_area_stylefordisplay");
		screen_listing_item_area_bg_colorfordisplay = Utils.getStringFromCursor(cData, "screen_listing_item_area_bg_colorfordisplay");
		items_separator_stylefordisplay = Utils.getStringFromCursor(cData, "items_separator_stylefordisplay");
		self_listing_area_style = Utils.getStringFromCursor(cData, "self_listing_area_style");
		summary = Utils.getStringFromCursor(cData, "summary");
		published = Utils.getStringFromCursor(cData, "published");
		separator_area_stylefordisplay = Utils.getStringFromCursor(cData, "separator_area_stylefordisplay");
		thumbnail = Utils.getStringFromCursor(cData, "thumbnail");
		summaryfordisplay = Utils.getStringFromCursor(cData, "summaryfordisplay");
		self_screen_listing_item_area_bg_color = Utils.getStringFromCursor(cData, "self_screen_listing_item_area_bg_color");
		screen_listing_item_area_alt_bg_colorfordisplay = Utils.getStringFromCursor(cData, "screen_listing_item_area_alt_bg_colorfordisplay");
		self_screen_listing_item_area_summary_color = Utils.getStringFromCursor(cData, "self_screen_listing_item_area_summary_color");
		screen_listing_item_area_summary_colorfordisplay = Utils.getStringFromCursor(cData, "screen_listing_item_area_summary_colorfordisplay");
		screen_listing_item_area_alt_summary_colorfordisplay = Utils.getStringFromCursor(cData, "screen_listing_item_area_alt_summary_colorfordisplay");
		self_screen_listing_item_area_title_color = Utils.getStringFromCursor(cData, "self_screen_listing_item_area_title_color");
		screen_listing_item_area_title_colorfordisplay = Utils.getStringFromCursor(cData, "screen_listing_item_area_title_colorfordisplay");
		screen_listing_item_area_alt_title_colorfordisplay = Utils.getStringFromCursor(cData, "screen_listing_item_area_alt_title_colorfordisplay");
		self_screen_listing_item_area_date_color = Utils.getStringFromCursor(cData, "self_screen_listing_item_area_date_color");
		screen_listing_item_area_date_colorfordisplay = Utils.getStringFromCursor(cData, "screen_listing_item_area_date_colorfordisplay");
		screen_listing_item_area_alt_date_colorfordisplay = Utils.getStringFromCursor(cData, "screen_listing_item_area_alt_date_colorfordisplay");
		self_screen_listing_item_area_duration_color = Utils.getStringFromCursor(cData, "self_screen_listing_item_area_duration_color");
		screen_listing_item_area_duration_colorfordisplay = Utils.getStringFromCursor(cData, "screen_listing_item_area_duration_colorfordisplay");
		screen_listing_item_area_alt_duration_colorfordisplay = Utils.getStringFromCursor(cData, "screen_listing_item_area_alt_duration_colorfordisplay");
		self_screen_listing_item_area_arrow_color = Utils.getStringFromCursor(cData, "self_screen_listing_item_area_arrow_color");
		screen_listing_item_area_arrow_colorfordisplay = Utils.getStringFromCursor(cData, "screen_listing_item_area_arrow_colorfordisplay");
		screen_listing_item_area_alt_arrow_colorfordisplay = Utils.getStringFromCursor(cData, "screen_listing_item_area_alt_arrow_colorfordisplay");
		screen_listing_item_area_show_alternate_row_colorsfordisplay = Utils.getBooleanFromCursor(cData, "screen_listing_item_area_show_alternate_row_colorsfordisplay");
		// custom_params must be assigned before the try block below, which decodes it to derive
		// hideFromAndroid.
		custom_params = Utils.getStringFromCursor(cData, "custom_params");
		separator_title_colorfordisplay = Utils.getStringFromCursor(cData, "separator_title_colorfordisplay");
		screen_area_bg_colorfordisplay = Utils.getStringFromCursor(cData, "screen_area_bg_colorfordisplay");
		screen_listing_item_border_colorfordisplay = Utils.getStringFromCursor(cData, "screen_listing_item_border_colorfordisplay");
		list_templatefordisplay = Utils.getStringFromCursor(cData, "list_templatefordisplay");
		show_cell_item_html = Utils.getBooleanFromCursor(cData, "show_cell_item_html");
		cell_item_html = Utils.getStringFromCursor(cData, "cell_item_html");
		cell_item_height = Utils.getIntFromCursor(cData, "cell_item_height");
		listing_alt_area_stylefordisplay = Utils.getStringFromCursor(cData, "listing_alt_area_stylefordisplay");
		show_children_as = Utils.getStringFromCursor(cData, "show_children_as");
		tab_group_stylefordisplay = Utils.getStringFromCursor(cData, "tab_group_stylefordisplay");
		contentfordisplay = Utils.getStringFromCursor(cData, "contentfordisplay");
		self_content_css_file = Utils.getStringFromCursor(cData, "self_content_css_file");
		content_use_link = Utils.getBooleanFromCursor(cData, "content_use_link");
		children_content_css_file = Utils.getStringFromCursor(cData, "children_content_css_file");
		children_content_css_inline = Utils.getStringFromCursor(cData, "children_content_css_inline");
		children_content_enable_zoom = Utils.getBooleanFromCursor(cData, "children_content_enable_zoom");
		self_content_enable_zoom = Utils.getStringFromCursor(cData, "self_content_enable_zoom");
		self_enable_sharing = Utils.getStringFromCursor(cData, "self_enable_sharing");
		children_show_browser_toolbarfordisplay = Utils.getStringFromCursor(cData, "children_show_browser_toolbarfordisplay");
		link = Utils.getStringFromCursor(cData, "link");
		try {
			// The isEmpty check short-circuits the &&, so a null or empty custom_params never
			// reaches new JSONObject and gives false. For example, custom_params
			// {"hideFromAndroid":true} gives true. Text that does not parse jumps to the catch and
			// leaves the initializer's false.
			hideFromAndroid = !Utils.isEmpty(custom_params) && Utils.getJsonBooleanVal(new JSONObject(custom_params), "hideFromAndroid");
		} catch (JSONException ex) {
			logError("[ScreenDetails]. An exception occurred while decoding custom_params: " + ex.getMessage());
		}
	}
	
	/**
	 * Builds a screen from one server JSON object. Several keys differ from the field and column
	 * names (a_id, tab_titlefordisplay, haschildren, cache_expiration_agefordisplay). path,
	 * groupuid, tblId, cache_age_sec, date_inserted and expires_on are not set here and keep their
	 * initializer values.
	 */
	public ScreenDetails(JSONObject jData) 
	{
		screenId         = Utils.getJsonStringVal(jData, "a_id");
		title            = Utils.getJsonStringVal(jData, "title");
		// The title shown on a tab comes from "tab_titlefordisplay", but it is stored and read
		// back under the column "tab_title".
		tab_title        = Utils.getJsonStringVal(jData, "tab_titlefordisplay");
		iconUrl          = Utils.getJsonStringVal(jData, "tab_thumbnail");
		// When tab_thumbnail is empty according to Utils.isEmpty, the plain thumbnail is used
		// instead. For example, tab_thumbnail "" and thumbnail "a.png" give iconUrl "a.png".
		if(Utils.isEmpty(iconUrl))
			iconUrl = Utils.getJsonStringVal(jData, "thumbnail");
		imageUrl         = Utils.getJsonStringVal(jData, "image");
		section          = Utils.getJsonBooleanVal(jData, "section");
		uid              = Utils.getJsonStringVal(jData, "uid");
		// This is the only place subscreens_cache_age_sec is assigned. The explicit default 0
		// covers a missing key.
		subscreens_cache_age_sec = Utils.getJsonIntVal(jData, "cache_expiration_agefordisplay", 0);
		drilldown_url    = Utils.getJsonStringVal(jData, "drilldown_url");
		hasChildren      = Utils.getJsonBooleanVal(jData, "haschildren");
		main_screen_id   = Utils.getJsonIntVal(jData, "main_screen_id");
		listing_area_stylefordisplay = Utils.getJsonStringVal(jData, "listing_area_stylefordisplay");
		screen_listing_item_area_bg_colorfordisplay = Utils.getJsonStringVal(jData, "screen_listing_item_area_bg_colorfordisplay");
		items_separator_stylefordisplay = Utils.getJsonStringVal(jData, "items_separator_stylefordisplay");
		self_listing_area_style = Utils.getJsonStringVal(jData, "self_listing_area_style");
		summary = Utils.getJsonStringVal(jData, "summary");
		published = Utils.getJsonStringVal(jData, "published");
		separator_area_stylefordisplay = Utils.getJsonStringVal(jData, "separator_area_stylefordisplay");
		thumbnail = Utils.getJsonStringVal(jData, "thumbnail");
		summaryfordisplay = Utils.getJsonStringVal(jData, "summaryfordisplay");
		self_screen_listing_item_area_bg_color = Utils.getJsonStringVal(jData, "self_screen_listing_item_area_bg_color");
		screen_listing_item_area_alt_bg_colorfordisplay = Utils.getJsonStringVal(jData, "screen_listing_item_area_alt_bg_colorfordisplay");
		self_screen_listing_item_area_summary_color = Utils.getJsonStringVal(jData, "self_screen_listing_item_area_summary_color");
		screen_listing_item_area_summary_colorfordisplay = Utils.getJsonStringVal(jData, "screen_listing_item_area_summary_colorfordisplay");
		screen_listing_item_area_alt_summary_colorfordisplay = Utils.getJsonStringVal(jData, "screen_listing_item_area_alt_summary_colorfordisplay");
		self_screen_listing_item_area_title_color = Utils.getJsonStringVal(jData, "self_screen_listing_item_area_title_color");
		screen_listing_item_area_title_colorfordisplay = Utils.getJsonStringVal(jData, "screen_listing_item_area_title_colorfordisplay");
		screen_listing_item_area_alt_title_colorfordisplay = Utils.getJsonStringVal(jData, "screen_listing_item_area_alt_title_colorfordisplay");
		self_screen_listing_item_area_date_color = Utils.getJsonStringVal(jData, "self_screen_listing_item_area_date_color");
		screen_listing_item_area_date_colorfordisplay = Utils.getJsonStringVal(jData, "screen_listing_item_area_date_colorfordisplay");
		screen_listing_item_area_alt_date_colorfordisplay = Utils.getJsonStringVal(jData, "screen_listing_item_area_alt_date_colorfordisplay");
		self_screen_listing_item_area_duration_color = Utils.getJsonStringVal(jData, "self_screen_listing_item_area_duration_color");
		screen_listing_item_area_duration_colorfordisplay = Utils.getJsonStringVal(jData, "screen_listing_item_area_duration_colorfordisplay");
		screen_listing_item_area_alt_duration_colorfordisplay = Utils.getJsonStringVal(jData, "screen_listing_item_area_alt_duration_colorfordisplay");
		self_screen_listing_item_area_arrow_color = Utils.getJsonStringVal(jData, "self_screen_listing_item_area_arrow_color");
		screen_listing_item_area_arrow_colorfordisplay = Utils.getJsonStringVal(jData, "screen_listing_item_area_arrow_colorfordisplay");
		screen_listing_item_area_alt_arrow_colorfordisplay = Utils.getJsonStringVal(jData, "screen_listing_item_area_alt_arrow_colorfordisplay");
		screen_listing_item_area_show_alternate_row_colorsfordisplay = Utils.getJsonBooleanVal(jData, "screen_listing_item_area_show_alternate_row_colorsfordisplay");
		// custom_params has to be read before the decoding block at the end, which depends on it.
		custom_params = Utils.getJsonStringVal(jData, "custom_params");
		separator_title_colorfordisplay = Utils.getJsonStringVal(jData, "separator_title_colorfordisplay");
		screen_area_bg_colorfordisplay = Utils.getJsonStringVal(jData, "screen_area_bg_colorfordisplay");
		screen_listing_item_border_colorfordisplay = Utils.getJsonStringVal(jData, "screen_listing_item_border_colorfordisplay");
		list_templatefordisplay = Utils.getJsonStringVal(jData, "list_templatefordisplay");
		show_cell_item_html = Utils.getJsonBooleanVal(jData, "show_cell_item_html");
		cell_item_html = Utils.getJsonStringVal(jData, "cell_item_html");
		cell_item_height = Utils.getJsonIntVal(jData, "cell_item_height");
		listing_alt_area_stylefordisplay = Utils.getJsonStringVal(jData, "listing_alt_area_stylefordisplay");
		show_children_as = Utils.getJsonStringVal(jData, "show_children_as");
		tab_group_stylefordisplay = Utils.getJsonStringVal(jData, "tab_group_stylefordisplay");
		contentfordisplay = Utils.getJsonStringVal(jData, "contentfordisplay");
		self_content_css_file = Utils.getJsonStringVal(jData, "self_content_css_file");
		content_use_link = Utils.getJsonBooleanVal(jData, "content_use_link");
		children_content_css_file = Utils.getJsonStringVal(jData, "children_content_css_file");
		children_content_css_inline = Utils.getJsonStringVal(jData, "children_content_css_inline");
		children_content_enable_zoom = Utils.getJsonBooleanVal(jData, "children_content_enable_zoom");
		self_content_enable_zoom = Utils.getJsonStringVal(jData, "self_content_enable_zoom");
		self_enable_sharing = Utils.getJsonStringVal(jData, "self_enable_sharing");
		children_show_browser_toolbarfordisplay = Utils.getJsonStringVal(jData, "children_show_browser_toolbarfordisplay");
		link = Utils.getJsonStringVal(jData, "link");
		
		// custom_params is decoded only when it is non-empty. Without it, externalUrl stays null
		// and hideFromAndroid stays false.
		if(!Utils.isEmpty(custom_params)) {
			try {
				JSONObject jCustom = new JSONObject(custom_params);
				// The flag only gates externalUrl. The URL itself comes from the outer object's
				// "external_url", not from custom_params. For example, custom_params
				// {"webAppOpenInNewWindow":true} with external_url "x" sets externalUrl to "x";
				// with false it stays null.
				boolean useExternalUrl = Utils.getJsonBooleanVal(jCustom, "webAppOpenInNewWindow");
				if(useExternalUrl)
					externalUrl = Utils.getJsonStringVal(jData, "external_url");
				
				hideFromAndroid = Utils.getJsonBooleanVal(jCustom, "hideFromAndroid");
			} catch (JSONException ex)  {
				// A custom_params that fails to decode is only logged. The screen is still built,
				// with whatever was assigned before the exception.
				logError("[ScreenDetails]. An exception occurred while decoding json item exception: " + ex.getMessage());
			}
		}
	}
	
	//columns - columns that are about to be inserted into db
	public ContentValues getAsContentValues(int appId, ArrayList<String> columns) {
	    // Builds the full set of values, copies it, then removes from the copy every key not
	    // listed in columns. Iterating the original while removing from the copy avoids changing
	    // the map being iterated. A null columns list returns every key. For example, columns
	    // ["appId","title"] leaves just those two, and a listed name with no value is simply
	    // absent.
	    ContentValues values = getAsContentValues(appId);
	    ContentValues res = new ContentValues(values);
	    if (columns != null) {
	        for (Map.Entry<String, Object> column : values.valueSet()) {
	            if (!columns.contains(column.getKey())) {
	                res.remove(column.getKey());
	            }
	        }
	    }
	    return res;
	}
	
	/**
	 * Maps each persisted field to its column name. tblId, tag, icon, hideFromAndroid and
	 * subscreens_cache_age_sec are left out. The keys must match getDbTableInfo and the Cursor
	 * constructor.
	 */
	public ContentValues getAsContentValues(int appId) {
	    ContentValues values = new ContentValues();
	    // appId is not a field; the caller supplies it, and it is the first key of the table's
	    // (appId, path) index.
	    values.put("appId", appId);
	    values.put("title", title);
	    values.put("tab_title", tab_title);
	    values.put("screenId", screenId);
	    values.put("iconUrl", iconUrl);
	    values.put("imageUrl", imageUrl);
	    values.put("externalUrl", externalUrl);
	    // Booleans go in as Boolean values for the INTEGER columns declared for them.
	    values.put("section", section);
	    values.put("uid", uid);
	    values.put("path", path);
	    values.put("groupuid", groupuid);
	    // Dates are converted through ABDBUtils.getSqlDate for the DATE columns. On the Cursor
	    // side only expires_on is read back, with Utils.getDateFromCursor.
	    values.put("date_inserted", ABDBUtils.getSqlDate(date_inserted));
	    values.put("cache_age_sec", cache_age_sec);
	    values.put("expires_on", ABDBUtils.getSqlDate(expires_on));
	    values.put("drilldown_url", drilldown_url);
	    values.put("hasChildren", hasChildren);
	    values.put("main_screen_id", main_screen_id);
	    values.put("listing_area_stylefordisplay", listing_area_stylefordisplay);
	    values.put("screen_listing_item_area_bg_colorfordisplay", screen_listing_item_area_bg_colorfordisplay);
	    values.put("items_separator_stylefordisplay", items_separator_stylefordisplay);
	    values.put("self_listing_area_style", self_listing_area_style);
	    values.put("summary", summary);
	    values.put("published", published);
	    values.put("separator_area_stylefordisplay", separator_area_stylefordisplay);
	    values.put("thumbnail", thumbnail);
	    values.put("summaryfordisplay", summaryfordisplay);
	    values.put("self_screen_listing_item_area_bg_color", self_screen_listing_item_area_bg_color);
	    values.put("screen_listing_item_area_alt_bg_colorfordisplay", screen_listing_item_area_alt_bg_colorfordisplay);
	    values.put("self_screen_listing_item_area_summary_color", self_screen_listing_item_area_summary_color);
	    values.put("screen_listing_item_area_summary_colorfordisplay", screen_listing_item_area_summary_colorfordisplay);
	    values.put("screen_listing_item_area_alt_summary_colorfordisplay", screen_listing_item_area_alt_summary_colorfordisplay);
	    values.put("self_screen_listing_item_area_title_color", self_screen_listing_item_area_title_color);
	    values.put("screen_listing_item_area_title_colorfordisplay", screen_listing_item_area_title_colorfordisplay);
	    values.put("screen_listing_item_area_alt_title_colorfordisplay", screen_listing_item_area_alt_title_colorfordisplay);
	    values.put("self_screen_listing_item_area_date_color", self_screen_listing_item_area_date_color);
	    values.put("screen_listing_item_area_date_colorfordisplay", screen_listing_item_area_date_colorfordisplay);
	    values.put("screen_listing_item_area_alt_date_colorfordisplay", screen_listing_item_area_alt_date_colorfordisplay);
	    values.put("self_screen_listing_item_area_duration_color", self_screen_listing_item_area_duration_color);
	    values.put("screen_listing_item_area_duration_colorfordisplay", screen_listing_item_area_duration_colorfordisplay);
	    values.put("screen_listing_item_area_alt_duration_colorfordisplay", screen_listing_item_area_alt_duration_colorfordisplay);
	    values.put("self_screen_listing_item_area_arrow_color", self_screen_listing_item_area_arrow_color);
	    values.put("screen_listing_item_area_arrow_colorfordisplay", screen_listing_item_area_arrow_colorfordisplay);
	    values.put("screen_listing_item_area_alt_arrow_colorfordisplay", screen_listing_item_area_alt_arrow_colorfordisplay);
	    values.put("screen_listing_item_area_show_alternate_row_colorsfordisplay", screen_listing_item_area_show_alternate_row_colorsfordisplay);
	    values.put("custom_params", custom_params);
	    values.put("separator_title_colorfordisplay", separator_title_colorfordisplay);
	    values.put("screen_area_bg_colorfordisplay", screen_area_bg_colorfordisplay);
	    values.put("screen_listing_item_border_colorfordisplay", screen_listing_item_border_colorfordisplay);
	    values.put("list_templatefordisplay", list_templatefordisplay);
	    values.put("show_cell_item_html", show_cell_item_html);
	    values.put("cell_item_html", cell_item_html);
	    values.put("cell_item_height", cell_item_height);
	    values.put("listing_alt_area_stylefordisplay", listing_alt_area_stylefordisplay);
	    values.put("show_children_as", show_children_as);
	    values.put("tab_group_stylefordisplay", tab_group_stylefordisplay);
	    values.put("contentfordisplay", contentfordisplay);
	    values.put("self_content_css_file", self_content_css_file);
	    values.put("content_use_link", content_use_link);
	    values.put("children_content_css_file", children_content_css_file);
	    values.put("children_content_css_inline", children_content_css_inline);
	    values.put("children_content_enable_zoom", children_content_enable_zoom);
	    values.put("self_content_enable_zoom", self_content_enable_zoom);
	    values.put("self_enable_sharing", self_enable_sharing);
	    values.put("children_show_browser_toolbarfordisplay", children_show_browser_toolbarfordisplay);
	    values.put("link", link);
	
	    return values;
	}

	/**
	 * Built on the first getDbTableInfo call and reused after that.
	 */
	private static TableDefinition sTableDefinition = null;

	/**
	 * Lazily builds the "screen" table definition. The method is synchronized so concurrent first
	 * calls cannot build it twice. Every later call returns the same instance, so its index and
	 * column lists are shared by all callers.
	 */
	public static synchronized TableDefinition getDbTableInfo() {
		if (sTableDefinition == null) {
			TableDefinition tbl = new TableDefinition("screen");
			// A single index over appId and path, the pair written by getAsContentValues(appId)
			// and the path field.
			tbl.indexes.add(new IndexDefinition(new String[]{"appId", "path"}));
			
			// columns
			tbl.columns.add(new ColumnDefinition("appId", ColumnType.INTEGER, true));
			tbl.columns.add(new ColumnDefinition("screenId", ColumnType.INTEGER, false));
			tbl.columns.add(new ColumnDefinition("iconUrl", ColumnType.TEXT, false));
			tbl.columns.add(new ColumnDefinition("externalUrl", ColumnType.TEXT, false));
			tbl.columns.add(new ColumnDefinition("title", ColumnType.TEXT, false));
			// setAvailableFrom is chained on some columns, and its result is cast back to
			// ColumnDefinition before being added. Plain columns and setDefault need no cast.
			tbl.columns.add((ColumnDefinition) new ColumnDefinition("tab_title", ColumnType.TEXT, false).setAvailableFrom(26));
			tbl.columns.add(new ColumnDefinition("section", ColumnType.INTEGER, false));
			tbl.columns.add(new ColumnDefinition("imageUrl", ColumnType.TEXT, false));
			tbl.columns.add(new ColumnDefinition("uid", ColumnType.TEXT, true));
			tbl.columns.add(new ColumnDefinition("path", ColumnType.TEXT, false));
			tbl.columns.add(new ColumnDefinition("groupuid", ColumnType.TEXT, false));
			tbl.columns.add(new ColumnDefinition("date_inserted", ColumnType.DATE, false));
			// setDefault(0) gives cache_age_sec a column default of 0; hasChildren gets the same
			// below.
			tbl.columns.add(new ColumnDefinition("cache_age_sec", ColumnType.INTEGER, true).setDefault(0));
			tbl.columns.add(new ColumnDefinition("expires_on", ColumnType.DATE, false));
			tbl.columns.add((ColumnDefinition) new ColumnDefinition("drilldown_url", ColumnType.TEXT, false).setAvailableFrom(25));
			tbl.columns.add((ColumnDefinition) new ColumnDefinition("hasChildren", ColumnType.INTEGER, true).setDefault(0).setAvailableFrom(27));
			tbl.columns.add((ColumnDefinition) new ColumnDefinition("main_screen_id", ColumnType.INTEGER, true).setAvailableFrom(28));
			tbl.columns.add((ColumnDefinition) new ColumnDefinition("listing_area_stylefordisplay", ColumnType.TEXT, false).setAvailableFrom(38));
			tbl.columns.add(new ColumnDefinition("screen_listing_item_area_bg_colorfordisplay", ColumnType.TEXT, false));
			tbl.columns.add(new ColumnDefinition("items_separator_stylefordisplay", ColumnType.TEXT, false));
			tbl.columns.add(new ColumnDefinition("self_listing_area_style", ColumnType.TEXT, false));
			tbl.columns.add(new ColumnDefinition("summary", ColumnType.TEXT, false));
			tbl.columns.add((ColumnDefinition) new ColumnDefinition("published", ColumnType.TEXT, false).setAvailableFrom(50));
			tbl.columns.add((ColumnDefinition) new ColumnDefinition("separator_area_stylefordisplay", ColumnType.TEXT, false).setAvailableFrom(53));
			tbl.columns.add((ColumnDefinition) new ColumnDefinition("thumbnail", ColumnType.TEXT, false).setAvailableFrom(55));
			tbl.columns.add((ColumnDefinition) new ColumnDefinition("summaryfordisplay", ColumnType.TEXT, false).setAvailableFrom(55));
			tbl.columns.add(new ColumnDefinition("self_screen_listing_item_area_bg_color", ColumnType.TEXT, false));
			tbl.columns.add(new ColumnDefinition("screen_listing_item_area_alt_bg_colorfordisplay", ColumnType.TEXT, false));
			tbl.columns.add(new ColumnDefinition("self_screen_listing_item_area_summary_color", ColumnType.TEXT, false));
			tbl.columns.add(new ColumnDefinition("screen_listing_item_area_summary_colorfordisplay", ColumnType.TEXT, false));
			tbl.columns.add(new ColumnDefinition("screen_listing_item_area_alt_summary_colorfordisplay", ColumnType.TEXT, false));
			tbl.columns.add(new ColumnDefinition("self_screen_listing_item_area_title_color", ColumnType.TEXT, false));
			tbl.columns.add(new ColumnDefinition("screen_listing_item_area_title_colorfordisplay", ColumnType.TEXT, false));
			tbl.columns.add(new ColumnDefinition("screen_listing_item_area_alt_title_colorfordisplay", ColumnType.TEXT, false));
			tbl.columns.add(new ColumnDefinition("self_screen_listing_item_area_date_color", ColumnType.TEXT, false));
			tbl.columns.add(new ColumnDefinition("screen_listing_item_area_date_colorfordisplay", ColumnType.TEXT, false));
			tbl.columns.add(new ColumnDefinition("screen_listing_item_area_alt_date_colorfordisplay", ColumnType.TEXT, false));
			tbl.columns.add(new ColumnDefinition("self_screen_listing_item_area_duration_color", ColumnType.TEXT, false));
			tbl.columns.add(new ColumnDefinition("screen_listing_item_area_duration_colorfordisplay", ColumnType.TEXT, false));
			tbl.columns.add(new ColumnDefinition("screen_listing_item_area_alt_duration_colorfordisplay", ColumnType.TEXT, false));
			tbl.columns.add(new ColumnDefinition("self_screen_listing_item_area_arrow_color", ColumnType.TEXT, false));
			tbl.columns.add(new ColumnDefinition("screen_listing_item_area_arrow_colorfordisplay", ColumnType.TEXT, false));
			tbl.columns.add(new ColumnDefinition("screen_listing_item_area_alt_arrow_colorfordisplay", ColumnType.TEXT, false));
			tbl.columns.add(new ColumnDefinition("screen_listing_item_area_show_alternate_row_colorsfordisplay", ColumnType.INTEGER, false));
			tbl.columns.add(new ColumnDefinition("custom_params", ColumnType.TEXT, false));
			tbl.columns.add(new ColumnDefinition("separator_title_colorfordisplay", ColumnType.TEXT, false));
			tbl.columns.add(new ColumnDefinition("screen_area_bg_colorfordisplay", ColumnType.TEXT, false));
			tbl.columns.add(new ColumnDefinition("screen_listing_item_border_colorfordisplay", ColumnType.TEXT, false));
			tbl.columns.add(new ColumnDefinition("list_templatefordisplay", ColumnType.TEXT, false));
			tbl.columns.add(new ColumnDefinition("show_cell_item_html", ColumnType.INTEGER, false));
			tbl.columns.add(new ColumnDefinition("cell_item_html", ColumnType.TEXT, false));
			tbl.columns.add(new ColumnDefinition("cell_item_height", ColumnType.INTEGER, false));
			tbl.columns.add((ColumnDefinition) new ColumnDefinition("listing_alt_area_stylefordisplay", ColumnType.TEXT, false).setAvailableFrom(76));
			tbl.columns.add((ColumnDefinition) new ColumnDefinition("show_children_as", ColumnType.TEXT, false).setAvailableFrom(77));
			tbl.columns.add((ColumnDefinition) new ColumnDefinition("tab_group_stylefordisplay", ColumnType.TEXT, false).setAvailableFrom(78));
			tbl.columns.add(new ColumnDefinition("contentfordisplay", ColumnType.TEXT, false));
			tbl.columns.add(new ColumnDefinition("self_content_css_file", ColumnType.TEXT, false));
			tbl.columns.add(new ColumnDefinition("content_use_link", ColumnType.INTEGER, false));
			tbl.columns.add(new ColumnDefinition("children_content_css_file", ColumnType.TEXT, false));
			tbl.columns.add(new ColumnDefinition("children_content_css_inline", ColumnType.TEXT, false));
			tbl.columns.add(new ColumnDefinition("children_content_enable_zoom", ColumnType.INTEGER, false));
			tbl.columns.add(new ColumnDefinition("self_content_enable_zoom", ColumnType.TEXT, false));
			tbl.columns.add(new ColumnDefinition("self_enable_sharing", ColumnType.TEXT, false));
			tbl.columns.add(new ColumnDefinition("children_show_browser_toolbarfordisplay", ColumnType.TEXT, false));
			// A new persisted field needs three things under the same name: a column here, a put
			// in getAsContentValues, and a read in the Cursor constructor.
			tbl.columns.add((ColumnDefinition) new ColumnDefinition("link", ColumnType.TEXT, false).setAvailableFrom(81));

			// The cached field is assigned only after every column has been added, inside the
			// synchronized method, so no caller receives a half-built definition.
			sTableDefinition = tbl;
		}
		return sTableDefinition;
	}

	/**
	 * A shallow copy through Object.clone, which works because the class implements Cloneable.
	 * Mutable references such as tag, icon and the two Date fields are shared with the original,
	 * so changing a Date in one changes it in both. Strings are immutable and primitives are
	 * copied by value.
	 */
	@Override
	public ScreenDetails clone() throws CloneNotSupportedException {
		ScreenDetails cloned = (ScreenDetails)super.clone();
		
		return cloned;
	}
	
	/**
	 * Parses a list of screen JSON objects.
	 */
	public static ArrayList<ScreenDetails> parseScreensJson(ArrayList<JSONObject> aScreens) {
		// A null list gives an empty result. Otherwise each element becomes one screen, in the
		// same order, with no element skipped.
		ArrayList<ScreenDetails> res = new ArrayList<ScreenDetails>();
		
		if(aScreens != null)
			for(int i=0;i<aScreens.size();i++)
				res.add(new ScreenDetails(aScreens.get(i)));
		
		return res;
	}

	/**
	 * An element that is not a JSON object makes getJSONObject throw. That element is logged and
	 * skipped, and the loop goes on, so [{...}, 5, {...}] yields two screens.
	 */
	public static ArrayList<ScreenDetails> parseScreensJson(JSONArray jScreens) {
		ArrayList<ScreenDetails> res = new ArrayList<ScreenDetails>();
		
		if(jScreens != null)
			for(int i=0;i<jScreens.length();i++)
				try {
					res.add(new ScreenDetails(jScreens.getJSONObject(i)));
				} catch (JSONException ex)  {
					logError("[parseScreensJson]. An exception occurred while decoding json item exception: " + ex.getMessage());
				}
		
		return res;
	}

	/**
	 * Null or empty text, or text that is not a JSON array, gives an empty list. The error log
	 * includes the whole JSON text.
	 */
	public static ArrayList<ScreenDetails> parseScreensJson(String json) {
		ArrayList<ScreenDetails> res = new ArrayList<ScreenDetails>();
		
		if(!Utils.isEmpty(json)) {
			JSONArray jScreens = null;
			try {
				jScreens = new JSONArray(json);
			} catch (JSONException ex)  {
				logError("[parseScreensJson]. An exception occurred while decoding json exception: " + ex.getMessage() + ". JSON= " + json);
				jScreens = null;
			}
			
			if(jScreens != null)
				res = parseScreensJson(jScreens);
		}
			
		return res;
	}

	/**
	 * Delegates to ABDBUtils with this screen's own path and uid, so the result depends on both. A
	 * screen parsed from JSON still has a null path here.
	 */
	public String getChildrenScreenPath() {
		return ABDBUtils.getChildrenScreenPath(this.path, this.uid);
	}
	
	/**
	 * Safe for null. "TABS", "tabs" and "Tabs" all return true.
	 */
	public boolean showChildrenAsTabs() {
		return (show_children_as != null && show_children_as.equalsIgnoreCase("TABS"));
	}
	
	/**
	 * The method is static, so a subclass that defines its own getLogTag does not change the tag
	 * that logError uses here.
	 */
	protected static String getLogTag() {
		return "ScreenDetails";
	}
	
	/**
	 * Every error in this class goes through here and is passed to Utils.logError under the
	 * "ScreenDetails" tag.
	 */
	protected static void logError(String msg) {
		Utils.logError(getLogTag(), msg);
	}
	
}
