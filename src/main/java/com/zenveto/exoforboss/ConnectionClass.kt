/*
 * Relays system connectivity broadcasts into an in-app local broadcast: when an active network
 * exists, it sends action "your_action" with extra "key" set to "hello", which PlayerClass listens
 * for to retry playback.
 */
package com.zenveto.exoforboss

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

import androidx.localbroadcastmanager.content.LocalBroadcastManager

class ConnectionClass : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        val cm = context!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Only a present active network triggers the relay; losing connectivity sends nothing.
        if (cm.activeNetworkInfo != null){
            sendBroadcast(context,"hello")
        }
    }

    private fun sendBroadcast(context: Context, intentMessage: String) {
        val intent = Intent("your_action")
        intent.putExtra("key", intentMessage)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }
}
