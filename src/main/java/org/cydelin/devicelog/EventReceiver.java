package org.cydelin.devicelog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.cydelin.devicelog.db.DbHelper;
import org.cydelin.devicelog.entities.EventCommonProperties;
import org.cydelin.devicelog.entities.IntentFactory;
import org.cydelin.devicelog.entities.LoggedEventBase;

/**
 * Logs every watched broadcast through its IntentFactory list. Screen on and off also start and
 * stop the AppPoller.
 */
public class EventReceiver extends BroadcastReceiver {
    /**
     * Sent by AppLog.sendIntent when the watched set changes; the receiver then registers again.
     */
    static final String updateWatchedIntents = "UpdateWatchedIntents";

    private final Context _context;
    private final DbHelper _db;

    private EventReceiver(Context context, DbHelper db) {
        _context = context;
        _db = db;
    }

    public static EventReceiver start(Context context, DbHelper db) {
        EventReceiver receiver = new EventReceiver(context, db);
        receiver.register();
        return receiver;
    }

    private void register() {
        IntentFilter filter = new IntentFilter(updateWatchedIntents);
        for (String action : IntentFactory.getAll()) {
            filter.addAction(action);
        }
        _context.registerReceiver(this, filter);
    }

    public void stop() {
        _context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (updateWatchedIntents.equals(action)) {
            stop();
            register();
        } else {
            for (IntentFactory f : IntentFactory.get(action)) {
                // Parsed here, so each event keeps the time it arrived; written on Global.executor,
                // so the main thread never waits for the database.
                LoggedEventBase event = f.parse(intent, new EventCommonProperties());
                Global.executor.execute(() -> _db.addEvent(event));
            }
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                AppPoller.get(context).startLoggingApps();
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                AppPoller.get(context).stopLoggingApps();
            }
        }
    }
}
