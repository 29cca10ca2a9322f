package org.cydelin.devicelog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    /**
     * Starts MainService for any broadcast received, passing its action along.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        MainService.start(context, intent.getAction());
    }
}
