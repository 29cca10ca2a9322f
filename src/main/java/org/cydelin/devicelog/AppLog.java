package org.cydelin.devicelog;

import android.content.Context;
import android.content.Intent;

public class AppLog {
    /**
     * Broadcasts an app-internal action to this app only. EventReceiver gets "UpdateWatchedIntents".
     */
    public static void sendIntent(Context context, String action) {
        context.sendBroadcast(new Intent(action).setPackage(context.getPackageName()));
    }
}
