/*
 * Holds one app's details and maps them between three forms: a server JSON object, a row of the
 * "app" table read through a Cursor, and ContentValues for writing that row. The JSON and Cursor
 * constructors fill different fields: only JSON supplies account data, validity and the component
 * string, while only the table supplies calc_version, the download flag, server type and
 * timestamps. getDbTableInfo builds the table schema once and keeps it in a static field, and
 * getAsContentValues writes the same column names that schema declares.
 */
package com.bralavik.core.type;

import android.content.ContentValues;
import android.database.Cursor;

import com.bralavik.core.db.ABDBUtils;
import com.bralavik.core.db.ColumnDefinition;
import com.bralavik.core.db.ColumnDefinition.ColumnType;
import com.bralavik.core.db.TableDefinition;
import com.bralavik.core.db.UniqueDefinition;
import com.bralavik.core.utils.Utils;

import java.util.Date;

import org.json.JSONObject;

public class AppDetails {
	/**
	 * server_tp holds one of these two markers, chosen by setDevServer and compared by
	 * isLiveServer and isDevServer.
	 */
	private static final String SERVER_TYPE_DEV = "DEV";
	private static final String SERVER_TYPE_LIVE = "LIVE";

	public int appId;
	public String title;
	public String splashImage;
	/**
	 * Set only from JSON; it has no column and is not written by getAsContentValues.
	 */
	public String appComponents;
	public String icon;
	public String titleBgColor;
	public String titleColor;
	public int accountId;
	public String accountName;
	public boolean valid;

	/**
	 * Stored in an INTEGER column whose default is "0".
	 */
	public boolean subscreens_downlowaded;
	public String calc_version;
	public Date date_inserted = null;
	public Date date_updated = null;
	public String server_tp;


	/**
	 * Built once by getDbTableInfo and shared by all callers.
	 */
	private static TableDefinition sTableDefinition;

	/**
	 * Reads columns by name; accountId, accountName, valid and appComponents keep their defaults
	 * because the table has no columns for them.
	 */
	public AppDetails(Cursor cursor) {
		appId = Utils.getIntFromCursor(cursor, "appId");
		title = Utils.getStringFromCursor(cursor, "title");
		splashImage = Utils.getStringFromCursor(cursor, "splashImage");
		icon = Utils.getStringFromCursor(cursor, "icon");
		titleBgColor = Utils.getStringFromCursor(cursor, "titleBgColor");
		titleColor = Utils.getStringFromCursor(cursor, "titleColor");

		calc_version = Utils.getStringFromCursor(cursor, "calc_version");
		subscreens_downlowaded = Utils.getBooleanFromCursor(cursor, "subscreens_downlowaded");

		server_tp= Utils.getStringFromCursor(cursor, "server_tp");
		date_inserted = Utils.getDateFromCursor(cursor, "date_inserted");
		date_updated = Utils.getDateFromCursor(cursor, "date_updated");
	}

	/**
	 * JSON keys differ from column names: "a_id" fills appId and "image" fills icon. server_tp,
	 * calc_version and both dates stay unset here and have to be assigned before the row is
	 * written if they are needed.
	 */
	public AppDetails(JSONObject jobj){
		appId = Utils.getJsonIntVal(jobj, "a_id");
		title = Utils.getJsonStringVal(jobj, "title");
		splashImage = Utils.getJsonStringVal(jobj, "splash_image");
		icon = Utils.getJsonStringVal(jobj, "image");
		titleBgColor = Utils.getJsonStringVal(jobj, "title_bg_colorfordisplay");
		titleColor = Utils.getJsonStringVal(jobj, "title_colorfordisplay");
		accountId= Utils.getJsonIntVal(jobj, "account_id");
		accountName= Utils.getJsonStringVal(jobj, "account_name");
		valid= Utils.getJsonBooleanVal(jobj, "valid");
		appComponents = Utils.getJsonStringVal(jobj, "app_components");
	}

	public AppDetails(){}

	public void setDevServer(boolean isDev){
		if(isDev){
			server_tp = SERVER_TYPE_DEV;
		}else{
			server_tp = SERVER_TYPE_LIVE;
		}
	}

	/**
	 * A plain equals on server_tp, so server_tp has to be set, by setDevServer or from the table,
	 * before this is called.
	 */
	public boolean isLiveServer(){
		return server_tp.equals(SERVER_TYPE_LIVE);
	}

	public boolean isDevServer(){
		return server_tp.equals(SERVER_TYPE_DEV);
	}

	public ContentValues getAsContentValues() {
		ContentValues vals = new ContentValues();
		vals.put("appId", appId);
		vals.put("title", title);
		vals.put("splashImage", splashImage);
		vals.put("icon", icon);
		vals.put("titleBgColor", titleBgColor);
		vals.put("titleColor", titleColor);
		vals.put("calc_version", calc_version );
		vals.put("subscreens_downlowaded", subscreens_downlowaded);
		vals.put("server_tp", server_tp);

		// Dates go through ABDBUtils.getSqlDate to match the DATE columns declared in
		// getDbTableInfo.
		vals.put("date_inserted", ABDBUtils.getSqlDate(date_inserted));
		vals.put("date_updated", ABDBUtils.getSqlDate(date_updated));
		return vals;
	}




	/**
	 * Synchronized so the one-time build runs once even with concurrent callers; later calls
	 * return the cached definition.
	 */
	public static synchronized TableDefinition getDbTableInfo() {
		if (sTableDefinition == null) {
			TableDefinition def = new TableDefinition("app");
			// appId is unique, so the table holds at most one row per app.
			def.uniqueConstraints.add(new UniqueDefinition(new String[]{"appId"}));

			def.columns.add(new ColumnDefinition("appId", ColumnType.INTEGER, true));
			def.columns.add(new ColumnDefinition("title", ColumnType.TEXT, true));
			def.columns.add(new ColumnDefinition("icon", ColumnType.TEXT, false));
			def.columns.add(new ColumnDefinition("splashImage", ColumnType.TEXT, false));
			def.columns.add(new ColumnDefinition("titleBgColor", ColumnType.TEXT, false));
			def.columns.add(new ColumnDefinition("titleColor", ColumnType.TEXT, false));

			def.columns.add(new ColumnDefinition("calc_version", ColumnType.TEXT, false));
			def.columns.add(new ColumnDefinition("subscreens_downlowaded", ColumnType.INTEGER, false)
					.setDefault("0"));
			def.columns.add(new ColumnDefinition("server_tp", ColumnType.TEXT, true));

			def.columns.add(new ColumnDefinition("date_inserted", ColumnType.DATE, true));
			def.columns.add(new ColumnDefinition("date_updated", ColumnType.DATE, true));
			sTableDefinition = def;
		}
		return sTableDefinition;
	}

}
