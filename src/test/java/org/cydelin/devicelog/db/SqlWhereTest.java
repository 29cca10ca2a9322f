/*
 * Plain JUnit checks of the SQL text that SqlWhere and EventFilter build. The text is compared
 * through debugFullString, which writes each ? as its quoted argument, as in a=? with argument 1
 * giving a='1'.
 */
package org.cydelin.devicelog.db;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import org.cydelin.common.Tuple2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class SqlWhereTest {
    /** and/or: null terms drop out, one term stays as is, several are parenthesised with their arguments in order. */
    @Test
    public void combinesTermsAndArguments() {
        SqlWhere a = new SqlWhere("a=?", new String[]{"1"});
        SqlWhere b = new SqlWhere("b=? or c=?", new String[]{"2", "3"});
        assertNull(SqlWhere.and((SqlWhere[]) null));
        assertNull(SqlWhere.or(null, null));
        assertNull(SqlWhere.not(null));
        assertEquals("a=?", SqlWhere.and(null, a).whereString);
        // Trace: the inclusions a and b are each parenthesised and joined by or. The exclusions,
        // trueToken as (1) and a, are joined by or and wrapped in not(...). The two groups are
        // then joined by and.
        SqlWhere where = SqlWhere.create(new SqlWhere[]{a, b}, new SqlWhere[]{SqlWhere.trueToken, a});
        assertEquals("((a='1') or (b='2' or c='3')) and (not((1) or (a='1')))", where.debugFullString().toString());
    }

    /** EventFilter: a null code matches any code; exclusions are negated; no terms give no clause. */
    @Test
    public void eventFilterBuildsTypeAndCodeTerms() {
        EventFilter filter = new EventFilter(
                Arrays.asList(Tuple2.create("app", "X"), Tuple2.create("intent", (String) null)),
                Collections.singletonList(Tuple2.create("problem", (String) null)));
        // Each pair becomes (type term) and (code term), where a null code gives (1). The +"type"
        // form is expected exactly as written.
        assertEquals("(((+\"type\"='app') and (+\"code\"='X')) or ((+\"type\"='intent') and (1)))"
                        + " and (not((+\"type\"='problem') and (1)))",
                filter.toWhere().debugFullString().toString());
        assertEquals("not((+\"type\"='problem') and (1))",
                new EventFilter(null, filter.excluded).toWhere().debugFullString().toString());
        // With no inclusions and no exclusions, no clause is built at all.
        assertNull(new EventFilter(null, Collections.emptyList()).toWhere());
    }
}
