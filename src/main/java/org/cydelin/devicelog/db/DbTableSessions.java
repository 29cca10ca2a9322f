/*
 * Describes the sessions table: one row for each session, with its start time, a time-offset
 * reference for that start, the app version as text and the platform API level as an integer.
 * There are no indexes.
 */
package org.cydelin.devicelog.db;

public class DbTableSessions extends DbTable {
    public static final String tableName = "sessions";

    public static final DbField keyId = new DbField("rowid", "integer primary key");
    public static final DbField keyStarted = new DbField("started", "integer");
    /**
     * Pairs with started in the same way timeOffsetId pairs with utcTimestamp in the event tables.
     */
    public static final DbField keyStartedOffsetId = new DbField("startedOffsetId", "integer");
    public static final DbField keyAppVersion = new DbField("appVer", "text");
    /**
     * Kept as an integer API level, not as a version string.
     */
    public static final DbField keyAndroidVersion = new DbField("api", "integer");

    @Override
    public DbField[] getFields() {
        return new DbField[]{keyId, keyStarted, keyStartedOffsetId, keyAppVersion, keyAndroidVersion};
    }

    protected DbTableSessions() {
        super(tableName);
    }

    @Override
    public String[] getCreateIndex() {
        return new String[0];
    }

    @Override
    public String[] getDropIndexIfExists() {
        return new String[0];
    }

}
