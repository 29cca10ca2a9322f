/*
 * Runs the background logging service. onCreate reads settings on the main thread, then on
 * Global.executor opens the database, records an app-start event, starts app polling and the event
 * receiver, and schedules a heartbeat. Two latches order the work: initialized opens once that
 * setup is done, and the static started opens once the first start reason is stored.
 * onStartCommand and onDestroy wait on initialized before touching the database. The static _this
 * exposes the live instance for foreground changes.
 */
package org.cydelin.devicelog;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import org.cydelin.devicelog.db.DbHelper;
import org.cydelin.devicelog.entities.EventAppStarted;
import org.cydelin.devicelog.entities.EventAppStartedReason;
import org.cydelin.devicelog.entities.EventAppStopped;
import org.cydelin.devicelog.entities.EventCommonProperties;
import org.cydelin.devicelog.entities.SavedNetworkInfo;
import org.cydelin.devicelog.entities.SavedWifiInfo;
import org.cydelin.devicelog.settings.Settings;

public class MainService extends Service {
    /**
     * Set at the top of onCreate and cleared as the last step of onDestroy, so it is null whenever
     * no instance is alive.
     */
    private static MainService _this;
    private DbHelper db;
    private AppPoller _appPoller;
    private EventReceiver eventReceiver;
    private boolean isStartReasonLogged;
    private final Timer timer = new Timer();
    private final CountDownLatch initialized = new CountDownLatch(1);
    /**
     * Id of the executor thread that runs the setup and counts initialized down. Until it is
     * recorded the value is -1, which no real thread has, so every caller waits.
     */
    private long initializedThread = -1;
    private Settings settings;
    /**
     * Static, so it opens once per process: after the first start reason is logged, waitStarted
     * never blocks again, even if the service is recreated.
     */
    private static final CountDownLatch started = new CountDownLatch(1);
    private static final String startReasonKey = "reason";
    private static long startedThread = -1;
    private static final String startForegroundKey = "foreground";
    private static final Object _lockCheckAccessibilityServiceState = new Object();

    public static void start(Context context, String intentAction) {
        start(context, intentAction, null);
    }

    public static void start(Context context, String intentAction, Boolean isForeground) {
        Intent intent = new Intent(context, MainService.class);
        intent.putExtra(startReasonKey, intentAction);
        intent.putExtra(startForegroundKey, isForeground);
        context.startService(intent);
    }

    public static MainService getThis() { return _this; }

    public static void setForeground(Context context, String intentAction, boolean isForeground) {
        // With no live instance, a request to leave the foreground needs nothing, and a request to
        // enter it starts the service.
        if (_this == null){
            if (isForeground){
                start(context, intentAction, isForeground);
            }
        }
        else {
            // The current notification is removed first, so a call with false leaves none and a
            // call with true rebuilds it from the current settings.
            _this.stopForeground(true);
            if (isForeground){
                Intent activityIntent = new Intent(_this, NotificationActivity.class);

                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(_this)
                        .setContentText(_this.getText(R.string.mainservice_notification_running))
                        .setContentTitle(Global.getApplicationName())
                        .setSmallIcon(R.drawable.notification_icon_white)
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setContentIntent(PendingIntent.getActivity(_this, 0, activityIntent, 0));
                if (_this.settings.iconModeLow.getValue()) {
                    notificationBuilder.setPriority(Notification.PRIORITY_MIN);
                }
                Notification notification = notificationBuilder.build();

                _this.startForeground(1, notification);
            }
        }
    }

    /**
     * Blocks until latch opens, unless the caller is the thread recorded as the one that opens it,
     * since that thread awaiting its own latch would never return. An interrupt is rethrown as
     * IllegalStateException.
     */
    private static void wait (CountDownLatch latch, long thread) {
        try {
            if (thread != Thread.currentThread().getId())
                latch.await();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private void waitInitialized() {
        wait(initialized, initializedThread);
    }

    public static void waitStarted() {
        wait(started, startedThread);
    }

    @Override
    public void onCreate() {
        // Set before anything else so the setForeground call below can reach this instance.
        _this = this;
        super.onCreate();

        Global.init(this);

        // Created on the main thread, so the start event carries the time of onCreate rather than
        // the time the executor runs; booted is milliseconds since device boot.
        final EventCommonProperties c = new EventCommonProperties();
        final long booted = SystemClock.elapsedRealtime();

        // Assigned before the foreground check, because setForeground reads _this.settings.
        settings = new Settings(this);

        if (settings.iconMode.getValue()) {
            setForeground(this, null, true);
        }

        // db, _appPoller and eventReceiver are only set inside this task, so any method using them
        // must wait on initialized first.
        Global.executor.execute( () -> {
            db = DbHelper.get(this);
            _appPoller = AppPoller.get(this);

            initializedThread = Thread.currentThread().getId();

            PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
            final boolean isScreenOn = pm.isScreenOn();
            WifiManager wifiManager = (WifiManager) Global.getContext().getSystemService(Context.WIFI_SERVICE);
            final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            final Long lastAlive = db.getStartLastAlive(c.getTime());
            db.addEvent(new EventAppStarted(c, booted, isScreenOn,
                    new SavedNetworkInfo(networkInfo), new SavedWifiInfo(wifiInfo), lastAlive));
            if (isScreenOn){
                _appPoller.startLoggingApps();
            }
            eventReceiver = EventReceiver.start(this, db);

            // Opened before the heartbeat is scheduled, so waiters proceed as soon as the poller
            // and receiver are running.
            initialized.countDown();

            final long heartbeatPeriod = settings.heartbeatInterval.getValue();
            // Runs immediately, then every heartbeatPeriod ms, on the Timer's own thread. Each beat
            // holds the timer's lock, so onDestroy cancels only after a running beat is done.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (timer) {
                        db.updateHeartbeat(DbHelper.mainHeartbeatId, heartbeatPeriod);
                        checkAccessibilityServiceState(MainService.this, settings);
                        AccessibilityService.checkStopped(db);
                    }
                }
            }, 0, heartbeatPeriod);
        });
    }

    /**
     * Posts an ongoing warning when the accessibility service is not running and the warning
     * setting is on; otherwise it cancels that warning and closes its activity. Both branches use
     * id 5832, so the cancel removes the posted notification. The lock keeps the heartbeat thread
     * and other callers from interleaving a post with a cancel.
     */
    public static void checkAccessibilityServiceState (Context context, Settings settings) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        synchronized (_lockCheckAccessibilityServiceState) {
            if (!AccessibilityService.isRunning() && settings.appStatsWarn.getValue()) {
                Intent intent = new Intent(context, AccessibilityStoppedNotification.class);
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                        .setContentText(context.getString(R.string.app_name))
                        .setContentTitle(context.getString(R.string.message_accessibility_title_short))
                        .setSmallIcon(R.drawable.ic_warning_white_24dp)
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setOngoing(true)
                        .setContentIntent(PendingIntent.getActivity(context, 0, intent, 0));
                Notification notification = notificationBuilder.build();
                notificationManager.notify(5832, notification);
            } else {
                notificationManager.cancel(5832);
                AccessibilityStoppedNotification.close();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Blocks until setup has set db, _appPoller and eventReceiver.
        waitInitialized();

        final EventCommonProperties c = new EventCommonProperties();
        eventReceiver.stop();
        _appPoller.stopLoggingApps();
        // Cancelling under the timer's lock waits for a running heartbeat, so no beat writes to
        // the database after it is closed below.
        synchronized (timer) {
            timer.cancel();
        }
        db.addEvent(new EventAppStopped(c));
        DbHelper.closeInstance();
        super.onDestroy();
        _this = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Only the first start command of this instance logs a reason. The flag is set on the
        // calling thread right after the task is queued, so repeated commands queue no second
        // task.
        if (!isStartReasonLogged) {
            final EventCommonProperties c = new EventCommonProperties();

            Global.executor.execute(() -> {
                // Recorded before any waiting, so waitStarted called from this thread does not
                // block on its own latch.
                startedThread = Thread.currentThread().getId();

                waitInitialized();

                // A null intent arrives when the system restarts the sticky service after killing
                // it, and it is logged as NullIntent.
                final String reason = (intent == null) ? "NullIntent" : intent.getStringExtra(startReasonKey);
                db.addEvent(new EventAppStartedReason(c, reason));
                started.countDown();
            });

            isStartReasonLogged = true;
        }

        return START_STICKY;
    }
}
