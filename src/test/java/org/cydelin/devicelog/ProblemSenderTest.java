/*
 * Robolectric test of how an exception handed to Global becomes a stored problem and a log entry.
 * setUp resets Host and initialises Global before each test, so the database starts with no
 * earlier problems. The stored trace starts with the exception's own line, followed by the test
 * method's frame written as class.method|file|.
 */
package org.cydelin.devicelog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import org.cydelin.devicelog.db.DbHelper;
import org.cydelin.devicelog.entities.Problem;
import org.cydelin.devicelog.entities.ProblemInCode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProblemSenderTest {
    @Before
    public void setUp() {
        Host.reset();
        Global.init(Host.app());
    }

    /** Global.handle stores the problem with the app's frames and sends it to the log; sendAll sends the stored ones again. */
    @Test
    public void handleStoresAndSends() {
        Global.handle(new IllegalStateException("boom"));
        List<Problem> problems = DbHelper.get(Host.app()).getAllProblems();
        assertEquals(1, problems.size());
        // The cast relies on the stored problem being a ProblemInCode. getTr gives the text that
        // the log message must repeat after its "problem code" line.
        String tr = ((ProblemInCode) problems.get(0)).getTr();
        assertTrue(tr, tr.startsWith("java.lang.IllegalStateException: boom\n"
                + "org.cydelin.devicelog.ProblemSenderTest.handleStoresAndSends|ProblemSenderTest.java|"));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ProblemSender");
        assertEquals("problem code\n" + tr, logs.get(0).msg);

        ProblemSender.sendAll();
        logs = ShadowLog.getLogsForTag("ProblemSender");
        // Only one problem is stored, so sendAll adds exactly one entry, and that entry must equal
        // the first one.
        assertEquals(2, logs.size());
        assertEquals(logs.get(0).msg, logs.get(1).msg);
    }
}
