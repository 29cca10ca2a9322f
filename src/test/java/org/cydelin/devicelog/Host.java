package org.cydelin.devicelog;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

import org.cydelin.devicelog.db.DbHelper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part for the launcher and the tests: launches MainActivity as the home screen
 * would, starts the service from the intent the app sent, as the system would, and waits for work
 * that runs on background threads and comes back through the main looper.
 */
public final class Host {
    private Host() {
    }

    /**
     * Robolectric keeps the app's static state from one test to the next in the same sandbox, where
     * a real process would start afresh: this waits for queued background work and forgets the
     * process-wide singletons, so each test starts as a new process.
     */
    public static void reset() {
        try {
            drain();
            DbHelper.closeInstance();
            MainService service = MainService.getThis();
            if (service != null) {
                // A service left running would beat into the next test, as its own process would not.
                Field field = MainService.class.getDeclaredField("timer");
                field.setAccessible(true);
                Timer timer = (Timer) field.get(service);
                synchronized (timer) {
                    timer.cancel();
                }
            }
            set(AppMonitor.class, "_instance", null);
            set(AppPoller.class, "_instance", null);
            set(MainService.class, "_this", null);
            set(AccessibilityService.class, "_isRunning", false);
            set(AccessibilityService.class, "_isEarlierRunChecked", false);
            ((List<?>) get(DbHelper.class, "upgradeListeners")).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Waits for the work queued on the app's executor. Tests that start the service call it when
     * they end too: work left running while Robolectric tears the test down fails half-way and
     * would leave the single executor thread waiting for it forever.
     */
    public static void drain() {
        try {
            Global.executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object get(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void set(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the service that the app asked for last, as the system does. */
    public static ServiceController<MainService> startRequestedService() {
        Intent intent = shadowOf(app()).getNextStartedService();
        return Robolectric.buildService(MainService.class, intent).create().startCommand(0, 1);
    }

    /** Launches MainActivity, starts the service it asked for and waits until the day is loaded. */
    public static ActivityController<MainActivity> launchMain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        startRequestedService();
        waitLoaded(controller.get());
        return controller;
    }

    public static void waitLoaded(MainActivity activity) {
        idleUntil(() -> activity._progressBarLoading.getVisibility() == View.GONE);
    }

    /** Runs the main looper until the condition holds, failing after 30 seconds. */
    public static void idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
