/*
 * Checks that a boot-completed broadcast makes the app ask for MainService, and that the started
 * service stores exactly one start-reason event holding that broadcast's action. Host.reset before
 * each test and Host.drain after it stop static singletons and queued background writes from
 * crossing into other tests.
 */
package org.cydelin.devicelog;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.cydelin.devicelog.db.DbHelper;
import org.cydelin.devicelog.entities.EventAppStartedReason;
import org.cydelin.devicelog.entities.LoggedEventBase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    @Before
    public void setUp() {
        Host.reset();
    }

    @After
    public void tearDown() {
        Host.drain();
    }

    /** BOOT_COMPLETED starts MainService, which logs the broadcast's action as its start reason. */
    @Test
    public void bootStartsServiceWithReason() {
        Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The receiver runs on the main looper, so idling it delivers the broadcast before the
        // service request is read back.
        shadowOf(Looper.getMainLooper()).idle();
        Host.startRequestedService();
        // The start reason is written on the app's executor, so that queue is awaited before the
        // events are read.
        Host.drain();
        List<String> reasons = new ArrayList<>();
        for (LoggedEventBase e : DbHelper.get(Host.app()).getAllEvents(null)) {
            if (e instanceof EventAppStartedReason) {
                reasons.add(((EventAppStartedReason) e).getReason());
            }
        }
        assertEquals(Collections.singletonList(Intent.ACTION_BOOT_COMPLETED), reasons);
    }
}
