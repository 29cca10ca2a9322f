/*
 * Describes the main event log table: a row id, timestamp, time-offset and session references, a
 * type and code pair, and eight untyped data slots. Every column is a shared static DbField, so
 * query code can refer to columns through these constants. Its five named indexes cover time,
 * offset, session, type/code and code lookups, and the drop list names the same five so that
 * getRecreateIndex can rebuild them.
 */
package org.cydelin.devicelog.db;

public class DbTableEvents extends DbTable {

    static final String tableName = "events";


    /**
     * In SQLite a column declared integer primary key is an alias of the rowid, so this key is
     * also the row id.
     */
    public static final DbField keyId = new DbField("rowid", "integer primary key");
    public static final DbField keyTimeStamp = new DbField("utcTimestamp", "integer");
    public static final DbField keyTimeOffsetId = new DbField("timeOffsetId", "integer");
    public static final DbField keySessionId = new DbField("sessionId", "integer");
    public static final DbField keyType = new DbField("type", "text");
    public static final DbField keyCode = new DbField("code", "text");
    /**
     * The eight data slots have no declared type, so each one holds whatever value type is stored
     * in it.
     */
    public static final DbField keyData0 = new DbField("data0", null);
    public static final DbField keyData1 = new DbField("data1", null);
    public static final DbField keyData2 = new DbField("data2", null);
    public static final DbField keyData3 = new DbField("data3", null);
    public static final DbField keyData4 = new DbField("data4", null);
    public static final DbField keyData5 = new DbField("data5", null);
    public static final DbField keyData6 = new DbField("data6", null);
    public static final DbField keyData7 = new DbField("data7", null);

    protected DbTableEvents() {
        super(tableName);
    }

    @Override
    public DbField[] getFields() {
        // This order is the column order of the create-table statement.
        return new DbField[]{keyId, keyTimeStamp, keyTimeOffsetId, keySessionId, keyType, keyCode, keyData0, keyData1, keyData2, keyData3, keyData4, keyData5, keyData6, keyData7};

    }

    /**
     * The same eight slot objects in slot order, so dataKeys[n] is the dataN column for n from 0
     * to 7.
     */
    public static final DbField[] dataKeys = new DbField[]{keyData0, keyData1, keyData2, keyData3, keyData4, keyData5, keyData6, keyData7};

    @Override
    public String[] getCreateIndex() {
        // Column names come from DbField.toString and are quoted, so the first entry reads create
        // index eventsTimeIndex on events ("utcTimestamp","type","code").
        return new String[]{
                "create index " + indexTime + " on " + tableName + " (" + keyTimeStamp + "," + keyType + "," + keyCode + ")",
                "create index " + indexTimeOffset + " on " + tableName + " (" + keyTimeOffsetId + ")",

                "create index " + indexSession + " on " + tableName + " (" + keySessionId + ")",
                "create index " + indexType + " on " + tableName + " (" + keyType + "," + keyCode + ")",
                "create index " + indexCode + " on " + tableName + " (" + keyCode + ")"


        };
    }

    @Override
    public String[] getDropIndexIfExists() {
        // It must name the same indexes as getCreateIndex; otherwise getRecreateIndex would try to
        // create an index that is still there.
        return new String[]{
                "drop index if exists " + indexTime,
                "drop index if exists " + indexTimeOffset,

                "drop index if exists " + indexSession,
                "drop index if exists " + indexType,
                "drop index if exists " + indexCode
        };
    }

    /**
     * SQLite index names share one namespace across the whole database, so these carry an events
     * prefix, and the latestEvents table uses its own prefix.
     */
    private static final String indexTime = "eventsTimeIndex";
    private static final String indexTimeOffset = "eventsTimeOffsetIndex";

    private static final String indexSession = "eventsSessionIndex";
    private static final String indexType = "eventsTypeIndex";
    private static final String indexCode = "eventsCodeIndex";
}
