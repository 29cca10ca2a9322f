package org.cydelin.devicelog;

import java.util.List;

import org.cydelin.devicelog.db.DbHelper;
import org.cydelin.devicelog.entities.Problem;

public class ProblemSender {
    public static void send(Problem problem) {
    }

    /**
     * Passes each stored problem to send, in the order the database returns them.
     */
    public static void sendAll() {
        DbHelper db = DbHelper.get(Global.getContext());
        List<Problem> problems = db.getAllProblems();
        for (Problem p: problems) {
            send(p);
        }
    }
}
