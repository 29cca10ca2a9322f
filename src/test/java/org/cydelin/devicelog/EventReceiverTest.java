/*
 * Checks which broadcasts the running service logs as "intent" events: the built-in watched
 * actions, actions the user adds in Settings, and a Wi-Fi connected event whose SSID is filled in
 * later by polling. Each test starts the service by the same path the system would, sends
 * broadcasts through the app context, and idles the main looper to deliver them. The executor is
 * drained before the database is read, since events are written there. The last test checks that a
 * newly watched action needs the update broadcast and that nothing is logged once the service is
 * destroyed.
 */
package org.cydelin.devicelog;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.cydelin.devicelog.db.DbHelper;
import org.cydelin.devicelog.entities.EventIntentWifiNetworkState;
import org.cydelin.devicelog.entities.LoggedEventBase;
import org.cydelin.devicelog.settings.Settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EventReceiverTest {
    private final Application app = Host.app();

    @Before
    public void setUp() {
        Host.reset();
        Global.init(app);
    }

    @After
    public void tearDown() {
        Host.drain();
    }

    private ServiceController<MainService> startService() {
        // "Test" is the start reason; Host then takes up the request as the system would.
        MainService.start(app, "Test");
        ServiceController<MainService> service = Host.startRequestedService();
        // Waits for the start-up work queued on the executor before any broadcast is sent.
        Host.drain();
        return service;
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // Broadcast receivers run on the main looper, so idling it delivers the intent.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> intentCodes() {
        // Queued writes finish first, so the result holds every event sent so far, in stored
        // order.
        Host.drain();
        List<String> result = new ArrayList<>();
        for (LoggedEventBase e : DbHelper.get(app).getAllEvents(null)) {
            if (e.getType().equals("intent")) {
                result.add(e.getCode());
            }
        }
        return result;
    }

    /** Each built-in watched broadcast and each action the user added is logged as an intent event. */
    @Test
    public void logsWatchedBroadcasts() {
        // The user action is saved before the service starts, so it is already in the watched set
        // at start-up.
        new Settings(app).watchedIntents.setValue(new TreeSet<>(Collections.singletonList("org.example.USER")));
        startService();
        // A disconnected Wi-Fi NetworkInfo and an enabled Wi-Fi state ride on every intent, so
        // each Wi-Fi action finds the extras it reads.
        NetworkInfo ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        List<String> actions = Arrays.asList(Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON,
                WifiManager.NETWORK_STATE_CHANGED_ACTION, WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION,
                WifiManager.WIFI_STATE_CHANGED_ACTION, Intent.ACTION_SHUTDOWN, "org.example.USER");
        for (String action : actions) {
            send(new Intent(action).putExtra(WifiManager.EXTRA_NETWORK_INFO, ni)
                    .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        }
        // One event per broadcast, in sending order, with the action as its code.
        assertEquals(actions, intentCodes());
    }

    /** Connected with no SSID yet, the Wi-Fi event is updated with the SSID polled afterwards. */
    @Test
    public void wifiConnectedUpdatedWithPolledSsid() {
        // When polled, the WifiManager shadow answers with this info, whose SSID is "Home".
        WifiInfo polled = ShadowWifiInfo.newInstance();
        shadowOf(polled).setSSID("Home");
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(polled);
        startService();
        NetworkInfo ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        send(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, ni)
                .putExtra(WifiManager.EXTRA_WIFI_INFO, new WifiInfo() {
                    @Override
                    public String getSSID() {
                        return "";
                    }
                }));
        // The first drain writes the event, which queues the update; the second waits for that.
        Host.drain();
        Host.drain();
        List<String> ssids = new ArrayList<>();
        for (LoggedEventBase e : DbHelper.get(app).getAllEvents(null)) {
            if (e instanceof EventIntentWifiNetworkState) {
                ssids.add(((EventIntentWifiNetworkState) e).getSsid());
            }
        }
        // A single event, not a second one, holding the polled SSID in the form the manager
        // reports it.
        assertEquals(Collections.singletonList(polled.getSSID()), ssids);
    }

    /** A newly watched action is logged only after "UpdateWatchedIntents", and nothing once the service is gone. */
    @Test
    public void registersAgainOnUpdate() {
        ServiceController<MainService> service = startService();
        new Settings(app).watchedIntents.setValue(new TreeSet<>(Collections.singletonList("org.example.NEW")));
        // The service is not yet registered for this action, so this send is not logged.
        send(new Intent("org.example.NEW"));
        // The update broadcast makes the service read the watched set again.
        AppLog.sendIntent(app, EventReceiver.updateWatchedIntents);
        shadowOf(Looper.getMainLooper()).idle();
        send(new Intent("org.example.NEW"));
        // onDestroy closes the database: the events queued before it are written first.
        Host.drain();
        service.destroy();
        // After destroy, this send is not logged either.
        send(new Intent("org.example.NEW"));
        // Only the send between the update and destroy is stored.
        assertEquals(Collections.singletonList("org.example.NEW"), intentCodes());
    }
}
