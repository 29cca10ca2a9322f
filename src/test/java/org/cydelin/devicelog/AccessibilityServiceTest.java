package org.cydelin.devicelog;

import android.app.Application;
import android.view.accessibility.AccessibilityEvent;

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
import org.cydelin.devicelog.entities.EventAppAccessibilityServiceStarted;
import org.cydelin.devicelog.entities.EventCommonProperties;
import org.cydelin.devicelog.entities.LoggedEventBase;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AccessibilityServiceTest {
    private final Application app = Host.app();

    @Before
    public void setUp() {
        Host.reset();
    }

    private List<String> events() {
        Host.drain();
        List<String> result = new ArrayList<>();
        for (LoggedEventBase e : DbHelper.get(app).getAllEvents(null)) {
            result.add(e.getType() + " " + e.getCode() + " " + e.getCommonProperties().getTime());
        }
        return result;
    }

    private static AccessibilityEvent event(int type, String packageName) {
        AccessibilityEvent e = AccessibilityEvent.obtain(type);
        e.setPackageName(packageName);
        return e;
    }

    /** While connected, each change of the foreground package is logged, between AccessibilityServiceStarted and -Stopped. */
    @Test
    public void logsForegroundApps() {
        ServiceController<AccessibilityService> controller = Robolectric.buildService(AccessibilityService.class).create();
        AccessibilityService service = controller.get();
        service.onServiceConnected();
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.example.a"));
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.example.a"));
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_CLICKED, "com.example.c"));
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.example.b"));
        controller.destroy();
        List<String> codes = new ArrayList<>();
        for (String e : events()) {
            codes.add(e.substring(0, e.lastIndexOf(' ')));
        }
        assertEquals(Arrays.asList("app AccessibilityServiceStarted", "application com.example.a",
                "application com.example.b", "app AccessibilityServiceStopped"), codes);
    }

    /** checkStopped: a start an earlier process left without a stop gets its stop at that run's last heartbeat, once per process. */
    @Test
    public void checkStoppedLogsMissingStopOnce() {
        Global.init(app);
        DbHelper db = DbHelper.get(app);
        db.addEvent(new EventAppAccessibilityServiceStarted(new EventCommonProperties()));
        db.updateHeartbeat(DbHelper.accessibilityHeartbeatId, 60000);
        long lastAlive = db.getLastAlive(DbHelper.accessibilityHeartbeatId);
        AccessibilityService.checkStopped(db);
        AccessibilityService.checkStopped(db);
        List<String> events = events();
        assertEquals(2, events.size());
        assertEquals("app AccessibilityServiceStopped " + lastAlive, events.get(1));
    }
}
