/*
 * Tracks, per app, a screen's identity (screenId, uid, path) and the cache state of its
 * subscreens: whether they were downloaded, when they expire, their cache age and path, and a flag
 * that forces a new download. Instances are made empty, from a screen_meta row or from
 * ScreenDetails, and are written back as ContentValues, either whole or narrowed to a chosen list
 * of columns. cacheValid decides from these fields whether the stored subscreens can still be
 * used. getDbTableInfo caches the schema, which is unique on (appId, uid, path) and indexed on
 * (appId, path).
 */
package com.bralavik.core.type;

import android.content.ContentValues;
import android.database.Cursor;

import com.bralavik.core.db.ABDBUtils;
import com.bralavik.core.db.ColumnDefinition;
import com.bralavik.core.db.ColumnDefinition.ColumnType;
import com.bralavik.core.db.IndexDefinition;
import com.bralavik.core.db.TableDefinition;
import com.bralavik.core.db.UniqueDefinition;
import com.bralavik.core.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class ScreenMeta implements Cloneable {
	protected static String getLogTag() { return "ScreenMeta"; }
	protected static void logError(String s) { Utils.logError(getLogTag(), s); }

	public String screenId = null;
	public String uid = null;
	public String path = null;	
	public boolean subscreens_downlowaded = false;
	public Date date_inserted = null;
	public Date date_updated = null;
	/**
	 * The row's _id; stays 0 unless the object was read from the table.
	 */
	public long tblId = 0;
	
	public Date subscreens_expire_on = null;
	public int subscreens_cache_age_sec = 0;
	public String subscreens_path = null;
	public boolean force_redownload = false;
	
	private static TableDefinition sTableDefinition;

	public ScreenMeta() {
		// empty constructor
	}
	
	public ScreenMeta(Cursor cursor) {
		screenId = Utils.getStringFromCursor(cursor, "screenId");
		uid = Utils.getStringFromCursor(cursor, "uid");
		path = Utils.getStringFromCursor(cursor, "path");
		
		tblId = Utils.getLongFromCursor(cursor, "_id");
		date_inserted = Utils.getDateFromCursor(cursor, "date_inserted");
		date_updated = Utils.getDateFromCursor(cursor, "date_updated");
		subscreens_downlowaded = Utils.getBooleanFromCursor(cursor, "subscreens_downlowaded");
		subscreens_expire_on = Utils.getDateFromCursor(cursor, "subscreens_expire_on");
		subscreens_cache_age_sec = Utils.getIntFromCursor(cursor, "subscreens_cache_age_sec");
		subscreens_path = Utils.getStringFromCursor(cursor, "subscreens_path");
		force_redownload = Utils.getBooleanFromCursor(cursor, "force_redownload");
	}

	/**
	 * Copies only the identity and the children path; cache fields keep their defaults, so
	 * cacheValid returns false unless uid and path are both null. A null details gives an
	 * all-default object.
	 */
	public ScreenMeta(ScreenDetails details) {
		if(details!=null){
			this.screenId = details.screenId;
			this.uid = details.uid;
			this.path = details.path;
			subscreens_path = details.getChildrenScreenPath();
		}
	}
	
	/**
	 * Translates a ScreenMeta object into a ContentValues object
	 * @param properties columns to keep; all are kept if null
	 */
	public ContentValues getAsContentValues(int appId, ArrayList<String> properties) {
		// Builds the full set first, then removes the unwanted keys from it.
		ContentValues cv  = getAsContentValues(appId);
		// Removals go to a copy so the entry set of cv is not changed while the loop walks over
		// it.
		ContentValues newcv = new ContentValues(cv);
		if(properties!=null){
			for (Map.Entry<String, Object> property : cv.valueSet()) {
				// Example: a list of ["path", "force_redownload"] leaves only those two keys, an
				// empty list removes every key, and names without a matching column are ignored.
				if(!properties.contains(property.getKey())){
					newcv.remove(property.getKey());
				}
			}
		}
		return newcv;
	}

	public ContentValues getAsContentValues(int appId) {
		ContentValues vals = new ContentValues();
		vals.put("appId", appId);
		vals.put("screenId", screenId);
		vals.put("uid", uid);
		vals.put("path", path);
		// Booleans go into the INTEGER columns that getDbTableInfo declares for them.
		vals.put("subscreens_downlowaded", subscreens_downlowaded);
		vals.put("date_inserted", ABDBUtils.getSqlDate(date_inserted));
		vals.put("date_updated", ABDBUtils.getSqlDate(date_updated));
		vals.put("subscreens_expire_on", ABDBUtils.getSqlDate(subscreens_expire_on));
		vals.put("subscreens_cache_age_sec", subscreens_cache_age_sec);
		vals.put("subscreens_path", subscreens_path);
		vals.put("force_redownload", force_redownload);
		return vals;
	}

	
	/**
	 * Built once and cached in the static field; synchronized so the build runs once.
	 */
	public static synchronized TableDefinition getDbTableInfo() {
		if (sTableDefinition == null) {
			TableDefinition def = new TableDefinition("screen_meta");
			// Allows one row per (appId, uid, path); the index speeds lookups by appId and path.
			def.uniqueConstraints.add(new UniqueDefinition(new String[]{"appId", "uid", "path"}));
			def.indexes.add(new IndexDefinition(new String[]{"appId", "path"}));
			
			def.columns.add(new ColumnDefinition("appId", ColumnType.INTEGER, true));
			def.columns.add(new ColumnDefinition("screenId", ColumnType.INTEGER, false));
			def.columns.add(new ColumnDefinition("uid", ColumnType.TEXT, false));
			def.columns.add(new ColumnDefinition("path", ColumnType.TEXT, false));
			def.columns.add(new ColumnDefinition("subscreens_downlowaded", ColumnType.INTEGER, true));
			def.columns.add(new ColumnDefinition("date_inserted", ColumnType.DATE, true));
			def.columns.add(new ColumnDefinition("date_updated", ColumnType.DATE, true));
			def.columns.add(new ColumnDefinition("subscreens_expire_on", ColumnType.DATE, false));
			def.columns.add(new ColumnDefinition("subscreens_cache_age_sec", ColumnType.INTEGER, false));
			def.columns.add(new ColumnDefinition("subscreens_path", ColumnType.TEXT, false));
			def.columns.add(new ColumnDefinition("force_redownload", ColumnType.INTEGER, true));
			
			sTableDefinition = def;
		}
		return sTableDefinition;
	}
	
	/**
	 * The checks run in order: a forced redownload always makes the cache invalid; a meta with
	 * neither uid nor path counts as valid; otherwise subscreens must be downloaded and expire
	 * strictly after now. Example: downloaded with an expiry one hour ahead gives true, while an
	 * expiry already passed gives false.
	 */
	public boolean cacheValid(){
		if(force_redownload==true) return false;
		if(uid==null && path==null) return true;
		if(subscreens_downlowaded==false || subscreens_expire_on==null) return false;
		Date now = new Date();
		return subscreens_expire_on.after(now);
}

	@Override
	   public ScreenMeta clone() throws CloneNotSupportedException {
		   ScreenMeta clonedScreenMeta = (ScreenMeta) super.clone();
		   return clonedScreenMeta;
	   }

}
