package com.bralavik.core.db;

public class UniqueDefinition extends DBObject {
    public String[] uniqueColumns;

    public UniqueDefinition(String[] uniqueColumns) {
        this.uniqueColumns = uniqueColumns;
    }

    /**
     * Returns null when nothing has to change, including when the constraint drops out between the
     * versions.
     */
    public String getSqlUpgrade(String tableName, int oldVersion, int newVersion) {
        String sql = null;
        if (isValidForDbVersion(oldVersion) && !isValidForDbVersion(newVersion)) {
            //TODO: Drop The index here.
        } else if (!isValidForDbVersion(oldVersion) && isValidForDbVersion(newVersion)) {
            //Creation Sql
            sql = getSqlDefinition(tableName);
        }
        return sql;
    }

    /**
     * The name comes from the table and column names, e.g. table t with {"appId","uid"} gives
     * "UNQ_t_appId_uid", so two tables with the same column set get different index names.
     */
    private String getConstraintName(String tableName) {
        String constraintName = "UNQ_" + tableName + "_";
        for (int i = 0; i < uniqueColumns.length; i++) {
            if (i > 0) {
                constraintName += "_";
            }
            constraintName += uniqueColumns[i];
        }
        return constraintName;
    }

    /**
     * Enforced as a unique index, not an inline constraint, so it can be added to an existing
     * table during an upgrade.
     */
    public String getSqlDefinition(String tableName) {
        String sql = "CREATE UNIQUE INDEX " + getConstraintName(tableName) + " ON " + tableName + "(";
        for (int i = 0; i < uniqueColumns.length; i++) {
            if (i > 0) {
                sql += ",";
            }
            sql += uniqueColumns[i];
        }
        sql += ");";
        return sql;
    }
}
