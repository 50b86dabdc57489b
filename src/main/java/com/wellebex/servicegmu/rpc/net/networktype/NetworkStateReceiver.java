package com.wellebex.servicegmu.rpc.net.networktype;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.wellebex.gmubase.network.NetworkManager;

/**
 * 监听网络变化，更新NetworkManager的网络状态
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    public static void register(Context context) {
        // Registered on the application context so it is not tied to an Activity. Each call
        // registers another receiver.
        context.getApplicationContext().registerReceiver(new NetworkStateReceiver(),
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs on the main thread for every connectivity broadcast, including repeated ones.
        NetworkManager.getInstance().updateNetworkState();
    }
}
