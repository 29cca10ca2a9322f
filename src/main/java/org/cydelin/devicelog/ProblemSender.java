package org.cydelin.devicelog;

import android.util.Log;

import java.util.List;

import org.cydelin.devicelog.db.DbHelper;
import org.cydelin.devicelog.entities.Problem;

public class ProblemSender {
    /**
     * No server is named, so the problem goes to the Android log: type, code, then each data slot
     * that is set, one per line.
     */
    public static void send(Problem problem) {
        StringBuilder s = new StringBuilder(problem.getType() + " " + problem.getCode());
        for (int i = 0; i < 8; i++) {
            if (problem.getData(i) != null) {
                s.append("\n").append(problem.getData(i));
            }
        }
        Log.w("ProblemSender", s.toString());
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
