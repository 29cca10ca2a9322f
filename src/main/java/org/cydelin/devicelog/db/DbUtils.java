/*
 * Turns a set of column/value pairs into where clauses and column lists. Equality terms are joined
 * with and, and a null value becomes an is-null test. Values go in either as bound ? arguments or
 * as escaped literals written into the SQL text.
 */
package org.cydelin.devicelog.db;

import android.content.ContentValues;
import android.database.DatabaseUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DbUtils {


    /**
     * Gives placeholders plus a matching argument array, for query methods that take bind
     * arguments.
     */
    public static SqlWhere getWhereAnd(ContentValues details) {
        return getWhere(details, "and", false);
    }

    /**
     * Inlines the values, so only the text is returned and the argument array, always empty in
     * this mode, is dropped.
     */
    public static String getWhereSelect(ContentValues details) {
        return getWhere(details, "and", true).whereString;
    }

    /**
     * Keys come in valueSet iteration order, the same order getWhere walks.
     */
    public static String[] getColumns(ContentValues details) {

        String[] result = new String[details.size()];
        int index = 0;
        for (Map.Entry<String, Object> i : details.valueSet()) {
            result[index++] = i.getKey();
        }
        return result;
    }

    /**
     * Keys are appended as given, unquoted. Building {type="x", code=null} with placeholders gives
     * "type=? and code is null" with args ["x"]: a null value adds no argument, so the arguments
     * line up with the ? marks in order. Empty input gives an empty string and no arguments.
     */
    private static SqlWhere getWhere(ContentValues details, String operator, boolean select) {
        StringBuilder where = new StringBuilder();
        List<String> values = new ArrayList<String>(details.size());
        boolean needsSeparator = false;
        for (Map.Entry<String, Object> i : details.valueSet()) {
            if (needsSeparator) {
                where.append(" ");
                where.append(operator);
                where.append(" ");
            }
            needsSeparator = true;
            where.append(i.getKey());
            final Object value = i.getValue();
            if (value == null) {
                where.append(" is null");
            } else {
                if (select) {
                    // values are inlined as escaped literals
                    where.append("=");
                    // The value's toString is wrapped in single quotes with inner single quotes
                    // doubled, so O'Neil becomes 'O''Neil'.
                    DatabaseUtils.appendEscapedSQLString(where, value.toString());
                } else {
                    where.append("=?");
                    values.add(i.getValue().toString());
                }
            }
        }
        return new SqlWhere(where.toString(), values.toArray(new String[values.size()]));
    }

}
