/*
 * Home screen that routes eight buttons through one click handler. Seven buttons open external web
 * pages with ACTION_VIEW intents, and one starts PlayerClass for the live stream. It also creates
 * a ConnectionClass receiver for system connectivity changes in onCreate and removes that same
 * instance in onDestroy, so connectivity messages reach PlayerClass only while this activity is
 * alive.
 */
package com.zenveto.exoforboss

import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Nullable because it is built in onCreate; onDestroy unregisters whatever instance this field
     * holds, so replacing it elsewhere would leave the first receiver registered.
     */
    var connectivityStatusReceiver: ConnectionClass? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_act)
        val liveButton = findViewById<Button>(R.id.live)
        val facebookPage = findViewById<Button>(R.id.facebook)
        val youtubePage = findViewById<Button>(R.id.youtube)
        val websitePage = findViewById<Button>(R.id.website)
        val instagramPage = findViewById<Button>(R.id.instagram)
        val twitterPage = findViewById<Button>(R.id.twitter)
        val donationPage = findViewById<Button>(R.id.donate)
        val aboutPage = findViewById<Button>(R.id.aboutus)

        // Every button shares this activity as its listener, and onClick tells them apart by view
        // id.
        liveButton.setOnClickListener(this)
        facebookPage.setOnClickListener(this)
        youtubePage.setOnClickListener(this)
        websitePage.setOnClickListener(this)
        twitterPage.setOnClickListener(this)
        instagramPage.setOnClickListener(this)
        donationPage.setOnClickListener(this)
        aboutPage.setOnClickListener(this)
        // Registered here once, for connectivity changes, and unregistered in onDestroy.
        connectivityStatusReceiver = ConnectionClass()
        registerReceiver(connectivityStatusReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }




    override fun onClick(v: View) {
        // An id not listed here falls into the empty else branch and does nothing.
        when (v.id) {
            R.id.facebook -> {
                // ACTION_VIEW with an https Uri lets the system pick a browser or app;
                // startActivity throws ActivityNotFoundException if nothing can handle it.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplechannel"))
                startActivity(intent)
            }
            R.id.youtube -> {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID"))
                startActivity(intent)

            }
            R.id.twitter -> {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/ExampleChannel"))
                startActivity(intent)

            }
            R.id.instagram -> {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/examplechannel/"))
                startActivity(intent)
            }
            R.id.website -> {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.channel.example"))
                startActivity(intent)
            }
            R.id.donate -> {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://channel.example/donations/"))
                startActivity(intent)
            }
            R.id.aboutus -> {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://channel.example/about-us/"))
                startActivity(intent)
            }
            R.id.live -> {
                // Explicit intent to PlayerClass, which starts playback by itself in its onCreate.
                val intent = Intent(this, PlayerClass::class.java)
                startActivity(intent)
            }
            else -> {
            }
        }

    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with registerReceiver in onCreate; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(connectivityStatusReceiver)
    }
}
