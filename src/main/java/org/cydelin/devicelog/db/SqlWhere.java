/*
 * Immutable where-clause text paired with its bind arguments, plus static combinators to build
 * larger ones. and and or drop null parts, and a single remaining part is used bare. Several parts
 * are each wrapped in parentheses and joined, and their arguments are gathered in the same order,
 * so each ? matches its argument. Null means "no condition", and it survives a call only when
 * every input is null.
 */
package org.cydelin.devicelog.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cydelin.common.Tuple2;
import org.cydelin.devicelog.common.Utils;

public class SqlWhere {

    public SqlWhere(String whereString, String[] whereArgs) {
        this.whereString = whereString;
        this.whereArgs = whereArgs;
    }

    public final String whereString;
    public final String[] whereArgs;

    @Override
    public String toString() {
        // For logging: the text, then the argument list, as in type=? [net].
        return whereString + " " + Arrays.toString(whereArgs);
    }

    /**
     * SQLite reads 1 and 0 as true and false; neither carries arguments.
     */
    public static final SqlWhere trueToken = new SqlWhere("1", new String[]{});
    public static final SqlWhere falseToken = new SqlWhere("0", new String[]{});

    /**
     * An empty or all-null included array adds no condition, so it does not match nothing: only
     * the excluded side then filters.
     */
    public static SqlWhere create(SqlWhere[] included, SqlWhere[] excluded) {
        return and(or(included), not(or(excluded)));
    }

    /**
     * A null array returns null, and null entries in the array are skipped.
     */
    public static SqlWhere and(SqlWhere... filters) {
        return filters == null ? null : andOr(filters, " and ");
    }

    public static SqlWhere or(SqlWhere... filters) {
        return filters == null ? null : andOr(filters, " or ");
    }

    /**
     * Arguments pass through unchanged, since wrapping in not() adds no placeholders.
     */
    public static SqlWhere not(SqlWhere filter) {
        return filter == null ? null : new SqlWhere("not(" + filter.whereString + ")", filter.whereArgs);
    }

    /**
     * Passes the text and the argument arrays to Utils.join in the same child order, so the
     * placeholder order stays in step.
     */
    private static SqlWhere andOr(SqlWhere[] children, String separator) {
        Tuple2<String[], String[][]> values = getStrings(children == null ? new SqlWhere[0] : children);
        return values == null ? null : new SqlWhere(
                Utils.join(separator, values.item1).toString(),
                Utils.join(values.item2)
        );
    }

    /**
     * With children A = "x=?" and B = "y=?", two parts give "(x=?)" and "(y=?)" so that or inside
     * one of them cannot bind to the outer and; one part stays bare, and none gives null.
     */
    private static Tuple2<String[], String[][]> getStrings(SqlWhere[] children) {
        List<SqlWhere> values = new ArrayList<SqlWhere>(children.length);
        for (SqlWhere filter : children) {
            if (filter != null) {
                values.add(filter);
            }
        }
        Tuple2<String[], String[][]> result;
        if (values.size() == 0) {
            result = null;
        } else if (values.size() == 1) {
            result = Tuple2.create(
                    new String[]{values.get(0).whereString},
                    new String[][]{values.get(0).whereArgs}
            );
        } else {
            String[] valuesFirst = new String[values.size()];
            String[][] valuesSecond = new String[values.size()][];

            for (int i = 0; i < values.size(); i++) {
                valuesFirst[i] = "(" + values.get(i).whereString + ")";
                valuesSecond[i] = values.get(i).whereArgs;
            }
            result = Tuple2.create(valuesFirst, valuesSecond);
        }
        return result;
    }


    /**
     * Fills each ? in turn with the next argument in single quotes, so "type=? and code=?" with
     * [a, b] reads type='a' and code='b'; there must be at least as many arguments as ? marks.
     */
    public CharSequence debugFullString() {
        StringBuilder sb = new StringBuilder();
        int iPrev = 0;
        int pos = this.whereString.indexOf("?");
        int argIndex = 0;
        while (pos != -1) {
            sb.append(this.whereString.subSequence(iPrev, pos));
            sb.append("'");
            sb.append(this.whereArgs[argIndex]);
            sb.append("'");
            iPrev = pos + 1;
            pos = this.whereString.indexOf("?", pos + 1);
            argIndex++;
        }
        sb.append(this.whereString.substring(iPrev));
        return sb;
    }
}
