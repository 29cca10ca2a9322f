/*
 * Describes the timeOffsets table, where each row pairs a UTC offset with a time zone name. Other
 * tables point to its rows through their offset-id columns. It has no indexes.
 */
package org.cydelin.devicelog.db;

public class DbTableTimeOffsets extends DbTable {

    public static final String tableName = "timeOffsets";

    public static final DbField keyId = new DbField("rowid", "integer primary key");
    /**
     * An integer offset from UTC; its unit is fixed by the code that writes it.
     */
    public static final DbField keyOffset = new DbField("utcOffset", "integer");
    public static final DbField keyZoneName = new DbField("timezone", "text");

    protected DbTableTimeOffsets() {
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

    @Override
    public DbField[] getFields() {
        return new DbField[]{keyId, keyOffset, keyZoneName};
    }
}
