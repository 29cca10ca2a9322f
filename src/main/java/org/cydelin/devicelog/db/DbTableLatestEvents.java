/*
 * Describes a table holding the most recent sighting of an event. It has the same type, code and
 * eight untyped data slots as the events table, but its time, offset and session columns hold the
 * last time an event was detected. Two indexes, one on type and code and one on code, can be
 * created or dropped by their names, in the way the base class expects.
 */
package org.cydelin.devicelog.db;

public class DbTableLatestEvents extends DbTable {

    public static final String tableName = "latestEvents";


    public static final DbField keyId = new DbField("rowid", "integer primary key");
    /**
     * The last-seen columns are named lastTimeStamp, lastTimeOffsetId and lastSessionId; they are
     * not the events table's utcTimestamp, timeOffsetId and sessionId.
     */
    public static final DbField keyLastDetectedTimeStamp = new DbField("lastTimeStamp", "integer");
    public static final DbField keyLastDetectedTimeOffsetId = new DbField("lastTimeOffsetId", "integer");
    public static final DbField keyLastDetectedSessionId = new DbField("lastSessionId", "integer");
    public static final DbField keyType = new DbField("type", "text");
    public static final DbField keyCode = new DbField("code", "text");
    public static final DbField keyData0 = new DbField("data0", null);
    public static final DbField keyData1 = new DbField("data1", null);
    public static final DbField keyData2 = new DbField("data2", null);
    public static final DbField keyData3 = new DbField("data3", null);
    public static final DbField keyData4 = new DbField("data4", null);
    public static final DbField keyData5 = new DbField("data5", null);
    public static final DbField keyData6 = new DbField("data6", null);
    public static final DbField keyData7 = new DbField("data7", null);

    protected DbTableLatestEvents() {
        super(tableName);
    }

    @Override
    public DbField[] getFields() {
        return new DbField[]{keyId, keyLastDetectedTimeStamp, keyLastDetectedTimeOffsetId, keyLastDetectedSessionId, keyType, keyCode, keyData0, keyData1, keyData2, keyData3, keyData4, keyData5, keyData6, keyData7};

    }

    /**
     * The eight data columns in slot order, so code that fills dataN by index works the same way
     * on this table and on the events table.
     */
    public static final DbField[] dataKeys = new DbField[]{keyData0, keyData1, keyData2, keyData3, keyData4, keyData5, keyData6, keyData7};

    @Override
    public String[] getCreateIndex() {
        // These mirror the events table's type/code and code indexes; no time or session index is
        // created here.
        return new String[]{
                "create index " + indexType + " on " + tableName + " (" + keyType + "," + keyCode + ")",
                "create index " + indexCode + " on " + tableName + " (" + keyCode + ")"


        };
    }

    @Override
    public String[] getDropIndexIfExists() {
        return new String[]{
                "drop index if exists " + indexType,
                "drop index if exists " + indexCode
        };
    }


    /**
     * A latestEvents prefix keeps these names apart from the events table's indexes, since SQLite
     * index names are shared across the database.
     */
    private static final String indexType = "latestEventsTypeIndex";
    private static final String indexCode = "latestEventsCodeIndex";
}
