package org.cydelin.devicelog;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cydelin.devicelog.db.DbHelper;
import org.cydelin.devicelog.entities.EventAppStarted;
import org.cydelin.devicelog.entities.EventAppStartedReason;
import org.cydelin.devicelog.entities.LoggedEventBase;
import org.cydelin.devicelog.settings.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {
    private final Application app = Host.app();

    @Before
    public void setUp() {
        Host.reset();
    }

    @After
    public void tearDown() {
        Host.drain();
    }

    private List<String> appEvents() {
        Host.drain();
        List<String> result = new ArrayList<>();
        for (LoggedEventBase e : DbHelper.get(app).getAllEvents(null)) {
            if (e.getType().equals("app")) {
                result.add(e instanceof EventAppStartedReason ? e.getCode() + " " + ((EventAppStartedReason) e).getReason() : e.getCode());
            }
        }
        return result;
    }

    private Settings settings() {
        Global.init(app);
        return new Settings(app);
    }

    /**
     * A start logs ServiceStarted, its reason and a heartbeat; destroying the service logs
     * ServiceStopped and ends the heartbeat, so the next start's last alive is not after the stop.
     */
    @Test
    public void logsStartReasonHeartbeatAndStop() throws InterruptedException {
        settings().heartbeatInterval.setValue(500L);
        MainService.start(app, "Test");
        ServiceController<MainService> service = Host.startRequestedService();
        Host.idleUntil(() -> DbHelper.get(app).getLastAlive(DbHelper.mainHeartbeatId) != null);
        // onDestroy closes the database: the events queued before it are written first.
        Host.drain();
        service.destroy();
        assertEquals(Arrays.asList("ServiceStarted", "ServiceStartedReason Test", "ServiceStopped"), appEvents());
        Long lastAlive = DbHelper.get(app).getLastAlive(DbHelper.mainHeartbeatId);
        Thread.sleep(1200);
        assertEquals(lastAlive, DbHelper.get(app).getLastAlive(DbHelper.mainHeartbeatId));

        MainService.start(app, "Again");
        Host.startRequestedService();
        Host.drain();
        List<LoggedEventBase> events = DbHelper.get(app).getAllEvents(null);
        long stopped = events.get(2).getCommonProperties().getTime();
        assertTrue(((EventAppStarted) events.get(3)).getLastAlive() <= stopped);
    }

    /** A sticky restart (null intent) logs "NullIntent"; later start commands of the instance log no reason. */
    @Test
    public void stickyRestartLogsNullIntentOnce() {
        MainService service = Robolectric.buildService(MainService.class).create().get();
        service.onStartCommand(null, Service.START_FLAG_RETRY, 1);
        service.onStartCommand(new Intent(app, MainService.class).putExtra("reason", "Again"), 0, 2);
        assertEquals(Arrays.asList("ServiceStarted", "ServiceStartedReason NullIntent"), appEvents());
    }

    /** With iconMode the service runs in the foreground with the "running" notification, min priority, opening NotificationActivity. */
    @Test
    public void iconModeRunsInForeground() {
        settings().iconMode.setValue(true);
        MainService.start(app, "Test");
        MainService service = Host.startRequestedService().get();
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.mainservice_notification_running), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Notification.PRIORITY_MIN, n.priority);
        assertEquals(NotificationActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /** setForeground: without an instance only entering starts the service; re-entering rebuilds from settings; leaving removes it. */
    @Test
    public void setForegroundFollowsSettings() {
        Settings settings = settings();
        MainService.setForeground(app, "Pref", false);
        assertNull(shadowOf(app).getNextStartedService());
        settings.iconMode.setValue(true);
        MainService.setForeground(app, "Pref", true);
        MainService service = Host.startRequestedService().get();
        settings.iconModeLow.setValue(false);
        MainService.setForeground(app, "Pref", true);
        assertEquals(Notification.PRIORITY_DEFAULT, shadowOf(service).getLastForegroundNotification().priority);
        MainService.setForeground(app, "Pref", false);
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    /** With appStatsWarn and the accessibility service off, the service shows the ongoing warning; once it runs, the warning goes and its screen closes. */
    @Test
    public void warnsWhileAccessibilityServiceIsOff() {
        Settings settings = settings();
        settings.appStatsWarn.setValue(true);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With no service running, the check builds the warning from the caller's context.
        MainService.checkAccessibilityServiceState(app, settings);
        assertNotNull(shadowOf(nm).getNotification(5832));
        MainService.start(app, "Test");
        MainService service = Host.startRequestedService().get();

        MainService.checkAccessibilityServiceState(service, settings);
        Notification n = shadowOf(nm).getNotification(5832);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        AccessibilityStoppedNotification screen = Robolectric.buildActivity(AccessibilityStoppedNotification.class, open).setup().get();

        Robolectric.buildService(AccessibilityService.class).create().get().onServiceConnected();
        MainService.checkAccessibilityServiceState(service, settings);
        assertNull(shadowOf(nm).getNotification(5832));
        assertTrue(screen.isFinishing());
    }
}
