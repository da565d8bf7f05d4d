/*
 * Describes one SQLite table (its columns, foreign keys, unique constraints and indexes) and
 * produces the SQL statements that create it or upgrade it between schema versions. getCreateSqls
 * builds a full CREATE TABLE statement, followed by separate statements for the unique indexes and
 * other indexes. getUpgradeSqls chooses one of three paths: drop and recreate, create fresh, or
 * per-item changes. recreateOnVer and needsRecreate together decide when a table is dropped and
 * rebuilt instead of altered.
 */
package com.bralavik.core.db;

import java.util.ArrayList;

public class TableDefinition extends DBObject {
    public String name;
    public ArrayList<ColumnDefinition> columns;
    public ArrayList<FKDefinition> foreignKeys;
    public ArrayList<UniqueDefinition> uniqueConstraints;
    public ArrayList<IndexDefinition> indexes;
    /**
     * Filled on the first getColumnsAsArray call and reused from then on.
     */
    private String[] mCachedColumnsAsArray;
    /**
     * Marks that the table is never forced to be recreated, and is the starting value of
     * recreateOnVer.
     */
    public static final int NEVER = -1;
    private int recreateOnVer = NEVER;

    public TableDefinition(String name) {
        this.name = name;
        this.columns = new ArrayList<ColumnDefinition>();
        this.foreignKeys = new ArrayList<FKDefinition>();
        this.uniqueConstraints = new ArrayList<UniqueDefinition>();
        this.indexes = new ArrayList<IndexDefinition>();
    }

    public ArrayList<String> getUpgradeSqls(int oldVersion, int newVersion) {
        ArrayList<String> sqls = new ArrayList<String>();
        // Recreation wins over the other paths; for example, with recreateOnVer 5, moving from
        // version 4 to 6 drops the table (when it existed at 4) and creates it again.
        if (needsRecreate(oldVersion, newVersion)) {
            //Remove Sql.
            if (isValidForDbVersion(oldVersion)) {
                sqls.add("DROP TABLE " + name);
            }

            //Create sql
            sqls.addAll(getCreateSqls());
        } else if (!isValidForDbVersion(oldVersion) && isValidForDbVersion(newVersion)) {
            sqls.addAll(getCreateSqls());
        } else {
            // Each column, unique constraint and index gives its own upgrade statement, or null
            // when it has nothing to do, and null ones are skipped.
            for (int i = 0; i < columns.size(); i++) {
                ColumnDefinition column = columns.get(i);
                String sql = column.getSqlUpgrade(name, oldVersion, newVersion);
                if (sql != null) {
                    sqls.add(sql);
                }
            }

            for (int i = 0; i < uniqueConstraints.size(); i++) {
                UniqueDefinition unique = uniqueConstraints.get(i);
                String sql = unique.getSqlUpgrade(name, oldVersion, newVersion);
                if (sql != null) {
                    sqls.add(sql);
                }
            }

            for (int i = 0; i < indexes.size(); i++) {
                IndexDefinition index = indexes.get(i);
                String sql = index.getSqlUpgrade(name, oldVersion, newVersion);
                if (sql != null) {
                    sqls.add(sql);
                }
            }
        }
        return sqls;
    }

    public ArrayList<String> getCreateSqls() {
        ArrayList<String> sqls = new ArrayList<String>();
        // Every table gets an autoincrement _id primary key first, before the defined columns.
        String sql = "CREATE TABLE " + name + " (_id integer primary key autoincrement";
        for (int i = 0; i < columns.size(); i++) {
            ColumnDefinition column = columns.get(i);
            if (column.isValidForDbVersion()) {
                sql += "," + column.getSqlDefinition(false);
            }
        }

        for (int i = 0; i < foreignKeys.size(); i++) {
            if (foreignKeys.get(i).isValidForDbVersion()) {
                sql += ", " + foreignKeys.get(i).getSqlDefinition();
            }
        }

        sql += ");";
        sqls.add(sql);

        // Unique constraints and indexes are separate statements that run after CREATE TABLE,
        // since they are built as CREATE INDEX on the table name.
        for (int i = 0; i < uniqueConstraints.size(); i++) {
            if (uniqueConstraints.get(i).isValidForDbVersion()) {
                sqls.add(uniqueConstraints.get(i).getSqlDefinition(name));
            }
        }

        for (int i = 0; i < indexes.size(); i++) {
            if (indexes.get(i).isValidForDbVersion()) {
                sqls.add(indexes.get(i).getSqlDefinition(name));
            }
        }

        return sqls;
    }

    public String[] getColumnsAsArray() {
        // The array is built on the first call, with _id first, and reflects only the columns
        // present at that time.
        if (mCachedColumnsAsArray == null) {
            ArrayList<String> strColumns = new ArrayList<String>();
            strColumns.add("_id");
            for (int i = 0; i < columns.size(); i++) {
                ColumnDefinition column = columns.get(i);
                if (column.isValidForDbVersion()) {
                    strColumns.add(column.name);
                }
            }
            mCachedColumnsAsArray = strColumns.toArray(new String[0]);
        }
        return mCachedColumnsAsArray;
    }

    public TableDefinition recreateOnVer(int version) {
        // Only raises the version, so calling it with 5 and then with 3 keeps 5; it returns this
        // so calls can be chained.
        if (version > recreateOnVer) {
            this.recreateOnVer = version;
        }
        return this;
    }

    public boolean needsRecreate(int oldVersion, int newVersion) {
        boolean isNeeded = false;
        if (recreateOnVer != NEVER) {
            //Check if Version needs a drop
            if (oldVersion < recreateOnVer && newVersion >= recreateOnVer) {
                isNeeded = true;
            }
        }
        return isNeeded;
    }
}
