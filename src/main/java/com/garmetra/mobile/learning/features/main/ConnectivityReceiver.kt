/*
 * Turns each connectivity broadcast into one boolean for whatever listener the companion object
 * holds. onReceive asks the system ConnectivityManager for the active network and reports
 * connected only when that network exists and says it is connected.
 */
package com.garmetra.mobile.learning.features.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

/**
 * Receives the connectivity broadcasts and tells the listener whether a network is connected now.
 */
class ConnectivityReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE)
                as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        // With no listener set, the broadcast is dropped. A null active network counts as
        // disconnected.
        connectivityReceiverListener?.onNetworkConnectionChanged(
            activeNetworkInfo != null && activeNetworkInfo.isConnected
        )
    }

    interface ConnectivityReceiverListener {
        fun onNetworkConnectionChanged(isConnected: Boolean)
    }

    companion object {
        /**
         * A single static slot: setting a listener replaces the previous one, and it stays
         * referenced until it is set back to null.
         */
        var connectivityReceiverListener: ConnectivityReceiverListener? = null
    }
}
