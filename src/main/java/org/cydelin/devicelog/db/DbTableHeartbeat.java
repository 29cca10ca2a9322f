/*
 * Describes the heartbeat table: one row per heartbeat, holding a timestamp, a time-offset
 * reference, a session reference and an interval value, with a rowid-aliased key.
 */
package org.cydelin.devicelog.db;

public class DbTableHeartbeat extends DbTable {

    static final String tableName = "heartbeat";


    public static final DbField keyId = new DbField("rowid", "integer primary key");
    public static final DbField keyTimeStamp = new DbField("utcTimestamp", "integer");
    public static final DbField keyTimeOffsetId = new DbField("timeOffsetId", "integer");
    public static final DbField keySessionId = new DbField("sessionId", "integer");
    public static final DbField keyInterval = new DbField("interval", "integer");

    protected DbTableHeartbeat() {
        super(tableName);
    }

    @Override
    public DbField[] getFields() {
        return new DbField[]{keyId, keyTimeStamp, keyTimeOffsetId, keySessionId, keyInterval};
    }

    @Override
    public String[] getCreateIndex() {
        // With no indexes here, getCreateAll yields only the create-table statement and
        // getRecreateIndex yields nothing.
        return new String[]{
        };
    }

    @Override
    public String[] getDropIndexIfExists() {
        return new String[]{
        };
    }

}
