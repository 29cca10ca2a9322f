/*
 * Builds a where clause that matches event rows by type/code pairs. Each included or excluded pair
 * becomes a type test, plus a code test when a code is given. SqlWhere.create then joins them as
 * (any included) and not (any excluded).
 */
package org.cydelin.devicelog.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cydelin.common.Tuple2;

public class EventFilter {

    public EventFilter(List<Tuple2<String, String>> included, List<Tuple2<String, String>> excluded) {
        this.included = included;
        this.excluded = excluded;
    }

    /**
     * Only inclusions; the excluded list is null and adds no condition.
     */
    public EventFilter(Tuple2<String, String>[] included) {
        this(Arrays.asList(included), null);
    }

    public final List<Tuple2<String, String>> included;
    public final List<Tuple2<String, String>> excluded;

    /**
     * A pair ("net", null) becomes (+"type"=?) and (1) with args ["net"], so any code matches. The
     * leading unary plus keeps SQLite from using an index on that column for the term.
     */
    private void add(List<SqlWhere> list, List<Tuple2<String, String>> pairs) {
        if (pairs != null)
            for (Tuple2<String, String> i : pairs) {
                list.add(SqlWhere.and(
                        new SqlWhere("+" + DbTableEvents.keyType + "=?", new String[]{i.item1}),
                        i.item2 == null ? SqlWhere.trueToken : new SqlWhere("+" + DbTableEvents.keyCode + "=?", new String[]{i.item2})
                ));
            }
    }

    /**
     * A null result means no restriction: or() over an empty list returns null, not() keeps null,
     * and and() skips nulls, so both lists empty gives null. With only exclusions, the result is
     * just the negated or.
     */
    public SqlWhere toWhere() {
        List<SqlWhere> includedL = new ArrayList<SqlWhere>();
        List<SqlWhere> excludedL = new ArrayList<SqlWhere>();
        add(includedL, included);
        add(excludedL, excluded);

        return SqlWhere.create(
                includedL.toArray(new SqlWhere[includedL.size()]),
                excludedL.toArray(new SqlWhere[excludedL.size()])
        );

    }
}
