/*
 * A broadcast receiver that, on each call, asks ConnectivityManager for the active network and
 * stores whether it is connected in a static flag that isConnected reads.
 */
package com.galrenor.masterysummary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Keeps what ConnectivityManager said at the last connectivity change. Connected until told
 * otherwise.
 */
public class NetworkStatus extends BroadcastReceiver {
    /**
     * volatile so a read on any thread sees onReceive's last write.
     */
    private static volatile boolean connected = true;

    static boolean isConnected() {
        return connected;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        connected = ((info != null) && (info.isConnected()));
    }
}
