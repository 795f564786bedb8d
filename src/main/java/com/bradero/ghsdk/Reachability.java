/*
 * Sends the device's network status to the native core as a NetworkStatus code. initialize sends
 * it at once and then registers a receiver on the main activity, which sends it again on each
 * connectivity broadcast. Util's main activity must be set before initialize and still be set at
 * onActivityDestroy, because the receiver is both registered and unregistered there.
 */
package com.bradero.ghsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

class Reachability {

    /**
     * Protected, so subclasses can replace the shared instance.
     */
    protected static Reachability _instance = null;
    private static final String _tag = "reachability";
    private BroadcastReceiver _receiver = null;

    public Reachability() {
        // Each construction takes over the shared instance, so calling new directly replaces the
        // one that instance() returns.
        _instance = this;
    }

    public static Reachability instance() {
        if (_instance == null) {
            _instance = new Reachability();
        }
        return _instance;
    }

    public void initialize() {
        Context context = Util.getMainActivity();
        // Sent before the receiver exists, so the core has a status without waiting for the first
        // broadcast.
        _updateStatus(context);
        _receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                _updateStatus(context);
            }
        };
        context.registerReceiver(_receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void onActivityDestroy() {
        // The null check makes a second call, or a call before initialize, do nothing.
        if (_receiver != null) {
            Util.getMainActivity().unregisterReceiver(_receiver);
            _receiver = null;
        }
    }

    private void _updateStatus(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network, or one that is not connected, the status stays kNotReachable. A
        // connected WiFi network gives kReachableViaWiFi, and any other connected type gives
        // kReachableViaWWAN.
        Types.NetworkStatus status = Types.NetworkStatus.kNotReachable;
        if (info != null && info.isConnected()) {
            status = info.getType() == ConnectivityManager.TYPE_WIFI
                    ? Types.NetworkStatus.kReachableViaWiFi : Types.NetworkStatus.kReachableViaWWAN;
        }
        Logger.info(_tag, "network status: " + status);
        BradeRoSdkLib.ReachabilityUpdateStatus(status.toInt());
    }
}
