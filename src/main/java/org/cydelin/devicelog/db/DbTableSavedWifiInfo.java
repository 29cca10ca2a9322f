/*
 * Describes the wifiInfos table, where each row keeps one Wi-Fi info record as text in a single
 * data column, keyed by rowid. It has no indexes.
 */
package org.cydelin.devicelog.db;

public class DbTableSavedWifiInfo extends DbTable {
    public static final String tableName = "wifiInfos";

    public static final DbField keyId = new DbField("rowid", "integer primary key");
    /**
     * Each record is kept whole as one text value.
     */
    public static final DbField keyData = new DbField("data", "text");

    @Override
    public DbField[] getFields() {
        return new DbField[]{keyId, keyData};
    }

    protected DbTableSavedWifiInfo() {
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
