package org.cydelin.devicelog;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.cydelin.devicelog.db.DbHelper;
import org.cydelin.devicelog.entities.EventCommonProperties;
import org.cydelin.devicelog.entities.ProblemInCode;
import org.cydelin.devicelog.entities.Session;
import org.cydelin.devicelog.entities.TimeOffset;

/**
 * Process-wide state: the application context, the background executor and this process's session.
 */
public class Global {
    /**
     * One background thread, so tasks run one at a time in the order they were queued.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static volatile Context _context;
    private static volatile Session _session;

    /**
     * The first call for an application sets the context and starts the session; later calls with
     * the same application do nothing.
     */
    public static synchronized void init(Context context) {
        Context application = context.getApplicationContext();
        if (_context != application) {
            _context = application;
            long now = System.currentTimeMillis();
            TimeZone tz = TimeZone.getDefault();
            // Id 0 until DbHelper stores the session and calls updateSession.
            _session = new Session(0, now, new TimeOffset(0, tz.getOffset(now), tz.getID()), getVersion(), Build.VERSION.SDK_INT);
        }
    }

    public static Context getContext() {
        return _context;
    }

    public static boolean getIsDebug() {
        return (_context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static String getApplicationName() {
        return _context.getApplicationInfo().loadLabel(_context.getPackageManager()).toString();
    }

    public static String getVersion() {
        try {
            return _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Session getSession() {
        return _session;
    }

    /**
     * Called by DbHelper once the session is stored, with the ids of its row and of its start
     * offset.
     */
    public static void updateSession(long sessionId, long startedOffsetId) {
        Session s = _session;
        _session = new Session(sessionId, s.started,
                new TimeOffset(startedOffsetId, s.startedOffset.offset, s.startedOffset.timeZone),
                s.appVersion, s.apiLevel);
    }

    /**
     * Stores the throwable as a ProblemInCode event and passes it to ProblemSender.
     */
    public static void handle(Throwable tr) {
        ProblemInCode problem = new ProblemInCode(new EventCommonProperties(), tr);
        DbHelper.get(_context).addEvent(problem);
        ProblemSender.send(problem);
    }
}
