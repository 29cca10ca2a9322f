/*
 * Base for each table description. A subclass supplies the table name, its ordered fields and its
 * index statements; this class turns them into create-table, create-all and drop-then-create index
 * statement arrays that a caller runs in the order returned.
 */
package org.cydelin.devicelog.db;

import org.cydelin.devicelog.common.Utils;

public abstract class DbTable {

    protected DbTable(String tableName) {
        this.name = tableName;
    }

    public abstract DbField[] getFields();


    /**
     * Returns the quoted names, in getFields order.
     */
    public String[] getColumns() {
        DbField[] fields = getFields();
        String[] columns = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            columns[i] = fields[i].name;
        }
        return columns;
    }

    public abstract String[] getCreateIndex();

    public abstract String[] getDropIndexIfExists();

    /**
     * The table name goes in unquoted; field definitions keep getFields order, joined by ", ", as
     * in create table heartbeat ("rowid" integer primary key, "utcTimestamp" integer, ...).
     */
    public String[] getCreateTable() {
        return new String[]{"create table " + this.name + " (" + allFieldsDeclaration() + ")"};
    }

    private StringBuilder allFieldsDeclaration() {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (DbField field : getFields()) {
            if (!first)
                result.append(", ");
            first = false;
            result.append(field.definition());
        }
        return result;
    }

    /**
     * The table statement is listed before the index statements, because an index can only be
     * built on an existing table.
     */
    public String[] getCreateAll() {
        return Utils.join(
                new String[][]{
                        getCreateTable(),
                        getCreateIndex()
                }
        );
    }

    public final String name;

    /**
     * Drops come before creates, so re-running this does not fail on indexes that already exist.
     */
    public String[] getRecreateIndex() {
        return Utils.join(
                new String[][]{
                        getDropIndexIfExists(),
                        getCreateIndex()
                });
    }
}
