/*
 * Turns a logged event or a phone call into the one-line text of a log row. Two listeners
 * implement the same interface: one for rows stored by the app, one for calls read from the
 * phone's call log. Each gives the time a row is placed at and appends the row's text to a shared
 * StringBuffer; the logged-event listener also returns detail lines in the List view. Logged
 * events are named by type first: application, intent and problem rows get their own text,
 * EventAppStarted adds the screen state, and any other event falls back to its code and its
 * non-null data slots.
 */
package org.cydelin.devicelog;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.provider.CallLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.cydelin.devicelog.entities.CallEvent;
import org.cydelin.devicelog.entities.EventAppStarted;
import org.cydelin.devicelog.entities.EventIntentWifiNetworkState;
import org.cydelin.devicelog.entities.EventIntentWifiSupplicantConnection;
import org.cydelin.devicelog.entities.EventIntentWifiWifiState;
import org.cydelin.devicelog.entities.LoggedEventBase;
import org.cydelin.devicelog.entities.Problem;
import org.cydelin.devicelog.settings.Settings;

/**
 * Text of the log rows that MainActivity shows after each row's time.
 */
public class EventFormatter {
    public interface FormatListener<T> {
        long getTime(T event);

        /**
         * Appends the row's text and returns the lines of its long-press dialog, or null for none.
         */
        List<String> appendName(StringBuffer sb, T event);
    }

    /**
     * Names logged events. The List view also gives each event's type, code and stored values as
     * its details.
     */
    public static class LoggedEventBaseListener implements FormatListener<LoggedEventBase> {
        /**
         * Detail lines are returned in the List view only.
         */
        private final Settings.Views view;
        private final AppStatsViewModel.AppNameHolder appNameHolder;

        public LoggedEventBaseListener(Settings.Views view, AppStatsViewModel.AppNameHolder appNameHolder) {
            this.view = view;
            this.appNameHolder = appNameHolder;
        }

        @Override
        public long getTime(LoggedEventBase event) {
            return event.getCommonProperties().getTime();
        }

        @Override
        public List<String> appendName(StringBuffer sb, LoggedEventBase event) {
            String type = event.getType();
            if ("application".equals(type)) {
                // The package code maps to a pair whose item2 is appended as the app's name.
                sb.append(appNameHolder.getAppName(event.getCode()).item2);
            } else if ("intent".equals(type)) {
                appendIntent(sb, event);
            } else if (Problem.type.equals(type)) {
                // only the first line of a multi-line text, such as a stack trace
                sb.append("problem ").append(event.getCode()).append(": ").append(String.valueOf(event.getData(0)).split("\n", 2)[0]);
            } else if (event instanceof EventAppStarted) {
                // Started rows add whether the screen was on, appended as ", screen on: true" or
                // false after the code.
                sb.append(event.getCode()).append(", screen on: ").append(((EventAppStarted) event).getScreenIsOn());
            } else {
                // Any other event gives its code, then each non-null data slot from 0 to 7 after a
                // space; e.g. code X with slot 0 = 5 and slot 3 = a gives "X 5 a".
                sb.append(event.getCode());
                for (int i = 0; i < 8; i++) {
                    if (event.getData(i) != null)
                        sb.append(" ").append(event.getData(i));
                }
            }

            // Views other than List get no dialog lines.
            if (view != Settings.Views.List)
                return null;
            // The same slots as above, but numbered; the example event gives "<type> X", "0: 5",
            // "3: a".
            List<String> details = new ArrayList<>();
            details.add(type + " " + event.getCode());
            for (int i = 0; i < 8; i++) {
                if (event.getData(i) != null)
                    details.add(i + ": " + event.getData(i));
            }
            return details;
        }

        /**
         * Screen and shutdown actions get fixed words, Wi-Fi events get their state, and any other
         * action shows its raw action string.
         */
        private static void appendIntent(StringBuffer sb, LoggedEventBase event) {
            String code = event.getCode();
            if (Intent.ACTION_SCREEN_ON.equals(code)) {
                sb.append("screen on");
            } else if (Intent.ACTION_SCREEN_OFF.equals(code)) {
                sb.append("screen off");
            } else if (Intent.ACTION_SHUTDOWN.equals(code)) {
                sb.append("shutdown");
            } else if (event instanceof EventIntentWifiNetworkState) {
                EventIntentWifiNetworkState e = (EventIntentWifiNetworkState) event;
                // Locale.ROOT keeps the lowercasing the same whatever the device locale.
                sb.append("Wi-Fi network ").append(e.getState().toString().toLowerCase(Locale.ROOT));
                // The SSID is appended only while connected.
                if (e.getConnected())
                    sb.append(" ").append(e.getSsid());
            } else if (event instanceof EventIntentWifiSupplicantConnection) {
                EventIntentWifiSupplicantConnection e = (EventIntentWifiSupplicantConnection) event;
                sb.append(e.getConnected() ? "Wi-Fi supplicant connected " + e.getSsid() : "Wi-Fi supplicant disconnected");
            } else if (event instanceof EventIntentWifiWifiState) {
                // A missing target state is shown as unknown, the same as any value outside the
                // four named states.
                Integer state = ((EventIntentWifiWifiState) event).getTo();
                sb.append("Wi-Fi ").append(getWifiStateName(state == null ? WifiManager.WIFI_STATE_UNKNOWN : state));
            } else {
                sb.append(code);
            }
        }

        private static String getWifiStateName(int state) {
            switch (state) {
                case WifiManager.WIFI_STATE_DISABLING:
                    return "disabling";
                case WifiManager.WIFI_STATE_DISABLED:
                    return "disabled";
                case WifiManager.WIFI_STATE_ENABLING:
                    return "enabling";
                case WifiManager.WIFI_STATE_ENABLED:
                    return "enabled";
                default:
                    return "state unknown";
            }
        }
    }

    /**
     * Names a call by its type, its duration and the contact's name, or the number without one.
     */
    public static class CallListener implements FormatListener<CallEvent> {
        @Override
        public long getTime(CallEvent call) {
            // Call rows are placed at the call's start.
            return call.getStart();
        }

        @Override
        public List<String> appendName(StringBuffer sb, CallEvent call) {
            // Type, duration as formatted by StatsViewModel.getTime with false, then the contact
            // name or, without one, the number; a null number is appended as "null".
            sb.append(getTypeName(call.getType())).append(" ")
                    .append(StatsViewModel.getTime(call.getDuration(), false)).append(" ")
                    .append(call.getName() != null ? call.getName() : call.getNumber());
            // Call rows have no long-press dialog.
            return null;
        }

        /**
         * Maps CallLog.Calls type constants to words; any other type reads "call".
         */
        private static String getTypeName(int type) {
            switch (type) {
                case CallLog.Calls.INCOMING_TYPE:
                    return "incoming";
                case CallLog.Calls.OUTGOING_TYPE:
                    return "outgoing";
                case CallLog.Calls.MISSED_TYPE:
                    return "missed";
                case CallLog.Calls.VOICEMAIL_TYPE:
                    return "voicemail";
                case CallLog.Calls.REJECTED_TYPE:
                    return "rejected";
                case CallLog.Calls.BLOCKED_TYPE:
                    return "blocked";
                default:
                    return "call";
            }
        }
    }
}
