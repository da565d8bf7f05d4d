/*
 * Stores and removes app screens and their per-path meta rows in SQLite, with every method working
 * on the SQLiteDatabase the caller passes in. Screens are grouped by path: a path of null holds
 * the top-level screens, and deeper paths are built from segments joined with "--". Rows inserted
 * with a path also get a groupuid, which deleteOrphanRecords later uses to drop screens whose
 * parent screen is gone. The getScreens overloads return open cursors, so the caller owns them,
 * while the single-row getters close their own cursors.
 */
package com.bralavik.core.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.bralavik.core.type.ScreenDetails;
import com.bralavik.core.type.ScreenMeta;
import com.bralavik.core.utilType.ABBase;
import com.bralavik.core.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ScreenDatasource extends ABBase {
    /**
     * Table names come from each type's table definition, so these queries use the same names as
     * the schema that getCreateSqls builds.
     */
    private static final String SCREEN_TABLE_NAME = ScreenDetails.getDbTableInfo().name;
    private static final String SCREEN_META_TABLE_NAME = ScreenMeta.getDbTableInfo().name;
    private static final boolean DEBUG_LOGGING_ENABLED = true;

    //************ Overrides ****************
    @Override
    protected String getLogTag() {
        return "ScreenDatasource";
    }

    @Override
    protected boolean isLoggingEnabled() {
        return DEBUG_LOGGING_ENABLED;
    }


    /**
     * Removes every screen row and every meta row of the app, so nothing stored under that appId
     * is left behind.
     */
    public void deleteAllAppScreens(SQLiteDatabase database, int appId) {
        database.delete(SCREEN_TABLE_NAME, "appId = ?", new String[]{Integer.valueOf(appId).toString()});
        database.delete(SCREEN_META_TABLE_NAME, "appId = ?", new String[]{Integer.valueOf(appId).toString()});
    }

    public void deleteScreenChildren(SQLiteDatabase database, int appId, String screenPath) {
        if (Utils.isEmpty(screenPath)) {
            // An empty or null path means the top level, whose rows are stored with a null path
            // rather than an empty string.
            database.delete(SCREEN_TABLE_NAME, "appId = ? AND path is null", new String[]{Integer.valueOf(appId).toString()});
        } else {
            // Removes the screens stored at screenPath itself as well as every deeper path under
            // it ("screenPath--..."), not siblings whose uid merely starts the same; "%" or "_"
            // inside screenPath act as wildcards.
            database.delete(SCREEN_TABLE_NAME, "appId = ? AND (path = ? OR path like ?)", new String[]{Integer.valueOf(appId).toString(), screenPath, screenPath + "--%"});
        }
    }

    public void deleteOrphanRecords(SQLiteDatabase db, int appId) {
        //Delete Screens
        //Delete grouped screens whose parent screen no longer exists and that have no expiry or expired before the cutoff
        Date expirationLimit = new Date();

        // The cutoff is the current time moved back one calendar month, so only rows with no
        // expiry, or an expiry older than a month, can be removed.
        Calendar cal = Calendar.getInstance();
        cal.setTime(expirationLimit);
        cal.add(Calendar.MONTH, -1); // cutoff: one month ago
        expirationLimit = cal.getTime();


        // Only rows with a groupuid are checked, and a row is kept while another row of the same
        // app has that value as its uid.
        String deleteOrphanParentsScreensSql = "DELETE FROM " + SCREEN_TABLE_NAME +
                " WHERE appId= ? AND groupuid IS NOT NULL ";
        deleteOrphanParentsScreensSql += " AND (expires_on is null OR expires_on < ?)";
        deleteOrphanParentsScreensSql += " AND not exists(select b._id from screen b where b.appId = screen.appId and b.[uid] = screen.[groupuid])";

        db.execSQL(deleteOrphanParentsScreensSql, new String[]{"" + appId, ABDBUtils.getSqlDate(expirationLimit)});

        //Delete Screen Meta Data
        //Delete orphan Screen Meta Data if there are no corresponding subscreens and the subscreens have no expiry or expired before the cutoff
        String deleteOrphanParentsScreenMetaSql = "DELETE FROM " + SCREEN_META_TABLE_NAME +
                " WHERE appId= ? AND uid IS NOT NULL  ";
        deleteOrphanParentsScreenMetaSql += " AND (subscreens_expire_on is null OR subscreens_expire_on < ?)";
        // A meta row is kept while any screen row of the same app sits at its subscreens_path,
        // whatever its expiry.
        deleteOrphanParentsScreenMetaSql += " AND NOT exists(select b._id from screen b where b.appId = screen_meta.appId AND b.path = screen_meta.subscreens_path )";
        db.execSQL(deleteOrphanParentsScreenMetaSql, new String[]{"" + appId, ABDBUtils.getSqlDate(expirationLimit)});
    }

    public boolean insertMeta(SQLiteDatabase db, int appId, ScreenMeta screenMeta) {
        boolean isUpdateSuccessful = false;

        // A new meta row starts with date_inserted and date_updated set to the same instant.
        screenMeta.date_inserted = new Date();
        screenMeta.date_updated = screenMeta.date_inserted;

        ContentValues values = screenMeta.getAsContentValues(appId);
        try {
            // insertOrThrow returns the new row id, and a constraint or SQL error lands in the
            // catch, so false means nothing was inserted.
            isUpdateSuccessful = db.insertOrThrow(SCREEN_META_TABLE_NAME, null, values) >= 0;
        } catch (SQLiteException ex) {
            logError("insertMeta. there was an error executing update sql, error:" + ex.getMessage());
        }
        return isUpdateSuccessful;
    }

    /**
     * A null screen looks up the meta row for the top level, where both path and uid are null.
     */
    public ScreenMeta getScreenMeta(SQLiteDatabase database, int appId, ScreenDetails screen) {
        ScreenMeta screenMeta;
        if (screen == null) {
            screenMeta = getScreenMetaInt(database, appId, null, null);
        } else {
            screenMeta = getScreenMetaInt(database, appId, screen.path, screen.uid);
        }
        return screenMeta;
    }

    private ScreenMeta getScreenMetaInt(SQLiteDatabase db, int appId, String path, String uid) {
        Cursor cursor = null;
        ScreenMeta screenMeta = null;

        // The three branches exist because SQL needs "is null" to match a NULL column: "= ?" would
        // never match one.
        if (path == null && uid == null) {
            cursor = db.query(SCREEN_META_TABLE_NAME, ScreenMeta.getDbTableInfo().getColumnsAsArray(), "appid=? AND path is null AND uid is null", new String[]{"" + appId}, null, null, null);
        } else if (path == null) {
            cursor = db.query(SCREEN_META_TABLE_NAME, ScreenMeta.getDbTableInfo().getColumnsAsArray(), "appid=? AND path is null AND uid=?", new String[]{"" + appId, uid}, null, null, null);
        } else {
            cursor = db.query(SCREEN_META_TABLE_NAME, ScreenMeta.getDbTableInfo().getColumnsAsArray(), "appid=? AND path = ? AND uid=?", new String[]{"" + appId, path, uid}, null, null, null);
        }

        cursor.moveToFirst();
        // The loop keeps the last row it reads, so the result is null when nothing matches and the
        // last row when several do.
        while (!cursor.isAfterLast()) {
            screenMeta = new ScreenMeta(cursor);
            cursor.moveToNext();
        }
        cursor.close();

        return screenMeta;
    }

    public boolean updateMeta(SQLiteDatabase db, int appId, ScreenMeta screenMeta) {
        return updateMeta(db, appId, screenMeta, null);
    }

    public boolean updateMeta(SQLiteDatabase db, int appId, ScreenMeta screenMeta, ArrayList<String> columnsToUpdate) {
        boolean isUpdateSuccessful = false;

        screenMeta.date_updated = new Date();

        // columnsToUpdate is passed on to getAsContentValues, which decides how a null list is
        // handled.
        ContentValues values = screenMeta.getAsContentValues(appId, columnsToUpdate);
        try {
            int recordsUpdated = 0;
            // A known primary key (tblId above 0) updates exactly that row; otherwise the row is
            // found by uid plus path, with a null path matched through "is null".
            if (screenMeta.tblId > 0) {
                recordsUpdated = db.update(SCREEN_META_TABLE_NAME, values, "_id=?", new String[]{Long.valueOf(screenMeta.tblId).toString()});
            } else {
                if (screenMeta.path != null) {
                    recordsUpdated = db.update(SCREEN_META_TABLE_NAME, values, "uid=? and path = ?", new String[]{screenMeta.uid, screenMeta.path});
                } else {
                    recordsUpdated = db.update(SCREEN_META_TABLE_NAME, values, "uid=? and path is null", new String[]{screenMeta.uid});
                }
            }
            // Success means exactly one row changed, so zero matches or several matching rows both
            // give false.
            isUpdateSuccessful = recordsUpdated == 1;
        } catch (SQLiteException e) {
            logError("updateMeta. there was an error executing update sql, error:" + e.getMessage());
        }
        return isUpdateSuccessful;
    }


    public boolean update(SQLiteDatabase db, int appId, ScreenDetails screen, ArrayList<String> columnsToUpdate) {
        boolean isUpdateSuccessful = false;

        // Unlike updateMeta, this does not touch date_updated, so only the values the caller set
        // on the screen are written.
        ContentValues values = screen.getAsContentValues(appId, columnsToUpdate);
        try {
            int recordsUpdated = 0;
            if (screen.tblId > 0) {
                recordsUpdated = db.update(SCREEN_TABLE_NAME, values, "_id=?", new String[]{Long.valueOf(screen.tblId).toString()});
            } else {
                if (screen.path != null) {
                    recordsUpdated = db.update(SCREEN_TABLE_NAME, values, "uid=? and path = ?", new String[]{screen.uid, screen.path});
                } else {
                    recordsUpdated = db.update(SCREEN_TABLE_NAME, values, "uid=? and path is null", new String[]{screen.uid});
                }
            }
            isUpdateSuccessful = recordsUpdated == 1;
        } catch (SQLiteException e) {
            logError("updateScreen. there was an error executing update sql, error:" + e.getMessage());
        }
        return isUpdateSuccessful;
    }

    /**
     * Writes a copy of screenDetails placed under subScreenFullPath, and returns false if either
     * cloning or the insert fails.
     */
    public boolean insert(SQLiteDatabase db, int appId, String subScreenFullPath, ScreenDetails screenDetails) {
        boolean isInsertSuccessful = false;

        ScreenDetails screen = null;
        try {
            // path, groupuid and date_inserted are set on the object returned by clone(), and that
            // object is what gets written.
            screen = screenDetails.clone();
            screen.path = ABDBUtils.getNullWhenEmpty(subScreenFullPath);
            // The groupuid is derived from the same full path, and it is what later ties this row
            // to its parent for deleteOrphanRecords.
            screen.groupuid = ABDBUtils.getNullWhenEmpty(ABDBUtils.getGroupUidFromScreenPath(subScreenFullPath));
            screen.date_inserted = new Date();
            ContentValues values = screen.getAsContentValues(appId);
            try {
                isInsertSuccessful = db.insertOrThrow(SCREEN_TABLE_NAME, null, values) >= 0;
            } catch (SQLiteException ex) {
                logError("insert. there was an error executing insert sql, error:" + ex.getMessage());
            }
        } catch (CloneNotSupportedException e) {
            logError("Clone is not supported!:" + e.getMessage());
        }
        return isInsertSuccessful;
    }

    /**
     * The returned cursor has already been moved to its first row, and the caller must close it.
     */
    public Cursor getScreens(SQLiteDatabase db, int appId, String parentScreenFullPath) {

        Cursor cursor;

        if (parentScreenFullPath != null) {
            //query 'em
            cursor = db.query(SCREEN_TABLE_NAME,
                    ScreenDetails.getDbTableInfo().getColumnsAsArray(),
                    "appid=? AND path = ?",
                    new String[]{"" + appId, parentScreenFullPath},
                    null,
                    null,
                    null);

        } else {
            //query 'em
            cursor = db.query(SCREEN_TABLE_NAME,
                    ScreenDetails.getDbTableInfo().getColumnsAsArray(),
                    "appid=? AND path is null",
                    new String[]{"" + appId},
                    null, null, null);

        }

        cursor.moveToFirst();

        return cursor;
    }

    /**
     * Returns the screens that have no groupuid, meaning the ones not placed under a parent
     * screen.
     */
    public Cursor getScreens(SQLiteDatabase db, int appId) {
        //query 'em
        Cursor cursor = db.query(SCREEN_TABLE_NAME,
                ScreenDetails.getDbTableInfo().getColumnsAsArray(),
                "appid=? AND groupuid is null",
                new String[]{"" + appId},
                null, null, null);

        cursor.moveToFirst();

        return cursor;
    }

    /**
     * The int groupuid is bound as text, so it only matches rows whose stored groupuid compares
     * equal to that number.
     */
    public Cursor getScreens(SQLiteDatabase db, int appId, int groupuid) {
        //query 'em
        Cursor cursor = db.query(SCREEN_TABLE_NAME,
                ScreenDetails.getDbTableInfo().getColumnsAsArray(),
                "appid=? AND groupuid=?",
                new String[]{"" + appId, "" + groupuid},
                null, null, null);

        cursor.moveToFirst();

        return cursor;
    }

    /**
     * Looks a screen up by its primary key and returns null when no row has that _id.
     */
    public ScreenDetails getScreen(SQLiteDatabase db, long screenId) {
        //query;
        Cursor cursor = db.query(SCREEN_TABLE_NAME,
                ScreenDetails.getDbTableInfo().getColumnsAsArray(),
                "_id=?",
                new String[]{"" + screenId},
                null, null, null);

        cursor.moveToFirst();
        //parse...
        ScreenDetails screen = null;
        while (!cursor.isAfterLast()) {
            screen = new ScreenDetails(cursor);
            cursor.moveToNext();
        }

        // make sure to close out cursor
        cursor.close();

        return screen;
    }



    /**
     * Matches on the screenId column rather than _id; with several matches the last one read wins,
     * and with none the result is null.
     */
    public ScreenDetails getScreen(SQLiteDatabase db, int appId, int screenId) {
        //query.
        Cursor cursor = db.query(SCREEN_TABLE_NAME,
                ScreenDetails.getDbTableInfo().getColumnsAsArray(),
                "appId=? AND screenId=?",
                new String[]{"" + appId, "" + screenId},
                null, null, null);

        cursor.moveToFirst();
        //parse...
        ScreenDetails screen = null;
        while (!cursor.isAfterLast()) {
            screen = new ScreenDetails(cursor);
            cursor.moveToNext();
        }

        // make sure to close out cursor
        cursor.close();

        return screen;
    }
}
