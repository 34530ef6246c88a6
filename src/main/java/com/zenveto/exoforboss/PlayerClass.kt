/*
 * Landscape activity that plays one HLS live stream in an ExoPlayer bound to a PlayerView, with an
 * icon that toggles between full-screen and a 200 dp tall portrait view. onCreate builds the
 * player, prepares the stream through play(), then adds a listener that shows a Toast for each
 * playback state. Network trouble is handled two ways: the load-error policy retries failed HTTP
 * loads after a random delay, and a local broadcast from ConnectionClass calls player.retry() once
 * a host lookup succeeds. onPause stops playback without releasing; onDestroy unregisters the
 * receiver and releases the player.
 */
package com.zenveto.exoforboss

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy
import com.google.android.exoplayer2.util.Util

import java.io.IOException
import java.net.InetAddress
import java.util.concurrent.FutureTask

class PlayerClass : AppCompatActivity() {
    /**
     * Records which layout the toggle last applied; it starts false, so the first click goes
     * full-screen.
     */
    var fullscreen = false
    private lateinit var player: SimpleExoPlayer
    private lateinit var simpleExoPlayerView: PlayerView
    private val hlsVideoUri =
        "https://stream.example/live/playlist.m3u8"
    private val TAG = "tag"

    // Retries playback when a "hello" connectivity message arrives
    var receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                val message = it.getStringExtra("key")
                // retry() asks the player to prepare again after it stopped on an error; this
                // callback waits for the host lookup to finish.
                if (message == "hello" && isInternetAvailable()) {
                    player.retry()
                }
            }
        }
    }

    // HTTP failures are retried after a random 1-9 s delay
    private val policy: LoadErrorHandlingPolicy = object : LoadErrorHandlingPolicy {
        override fun getRetryDelayMsFor(
            dataType: Int,
            loadDurationMs: Long,
            exception: IOException,
            errorCount: Int
        ): Long {
            // Example: an HttpDataSourceException yields a delay between 1000 and 9000 ms on every
            // attempt, while any other IOException returns C.TIME_UNSET, which marks the error as
            // not retryable.
            return if (exception is HttpDataSource.HttpDataSourceException) (1000..9000).random()
                .toLong() else C.TIME_UNSET
        }

        // C.TIME_UNSET means a failing track or variant is never excluded, so loading keeps using
        // the same one.
        override fun getBlacklistDurationMsFor(
            dataType: Int,
            loadDurationMs: Long,
            exception: IOException,
            errorCount: Int
        ): Long = C.TIME_UNSET

        // Twenty retries must be made before a retryable load error reaches the player; errors
        // given C.TIME_UNSET above skip this count.
        override fun getMinimumLoadableRetryCount(dataType: Int): Int =20
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        setContentView(R.layout.player)
        // The receiver uses player, which is assigned below; local broadcasts are delivered
        // through the main looper, so none can run before onCreate returns.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, IntentFilter("your_action"))
        val videoTrackSelectionFactory = AdaptiveTrackSelection.Factory()
        val trackSelector = DefaultTrackSelector(videoTrackSelectionFactory)
        val loadControl = DefaultLoadControl()
        // Adaptive selection lets the track selector switch HLS variants as measured bandwidth
        // changes; DefaultLoadControl keeps the default buffering thresholds.
        player = SimpleExoPlayer.Builder(this@PlayerClass).setTrackSelector(trackSelector).setLoadControl(loadControl).build()
        simpleExoPlayerView = findViewById(R.id.exoplayer_view)
        simpleExoPlayerView.setPlayer(player)
        // Must follow both assignments above, since play() prepares the player and focuses the
        // view.
        play()
        player.addListener(object : Player.EventListener {
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                when (playbackState) {
                    Player.STATE_IDLE -> Toast.makeText(this@PlayerClass, "Idle", Toast.LENGTH_SHORT)
                        .show()
                    Player.STATE_BUFFERING -> Toast.makeText(
                        this@PlayerClass,
                        "buffering",
                        Toast.LENGTH_SHORT
                    ).show()
                    Player.STATE_READY -> Toast.makeText(
                        this@PlayerClass,
                        "ready",
                        Toast.LENGTH_SHORT
                    ).show()
                    Player.STATE_ENDED -> Toast.makeText(this@PlayerClass, "Ended", Toast.LENGTH_SHORT)
                        .show()
                }
            }

            override fun onPlayerError(error: ExoPlaybackException) {
                // Only logs; after an error the player stays idle until the connectivity receiver
                // calls retry().
                Log.e("TAG", "getRetryDelayMsFor: $error")
                super.onPlayerError(error)
            }
        })
        // Looked up inside the PlayerView's controller layout; if the id is absent there,
        // assigning null to this non-null ImageView throws.
        val fullScreen: ImageView = simpleExoPlayerView.findViewById(R.id.exo_fullscreen_icon)
        fullScreen.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Leaving full-screen: restore the system bars and action bar, lock portrait, and
                // shrink the view to 200 dp high.
                if (fullscreen) {
                    fullScreen.setImageDrawable(
                        ContextCompat.getDrawable(
                            this@PlayerClass,
                            R.drawable.ic_fullscreen_open
                        )
                    )
                    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
                    Log.d(TAG, "onClick: going to normal")
                    if (supportActionBar != null) {
                        supportActionBar!!.show()
                    }
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    var params =
                        simpleExoPlayerView.layoutParams as RelativeLayout.LayoutParams
                    params.apply {
                        width = ViewGroup.LayoutParams.MATCH_PARENT
                        val dp = 200
                        val pf = this@PlayerClass.applicationContext.resources.displayMetrics.density
                        // dp times display density gives pixels, e.g. density 2.75 gives 200 *
                        // 2.75 = 550 px.
                        height = (dp * pf).toInt()
                    }
                    simpleExoPlayerView.layoutParams = params
                    fullscreen = false
                } else {
                    fullScreen.setImageDrawable(
                        ContextCompat.getDrawable(
                            this@PlayerClass,
                            R.drawable.ic_baseline_fullscreen_exit_24
                        )
                    )


                    // Sticky immersive mode hides navigation and status bars; a swipe shows them
                    // briefly, then they hide again.
                    window.decorView.systemUiVisibility =
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

                    if (supportActionBar != null) {
                        supportActionBar!!.hide()
                    }
                    // USER_LANDSCAPE allows either landscape direction, following the user's
                    // rotation setting.
                    requestedOrientation =
                        ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
                    var params =
                        simpleExoPlayerView.layoutParams as RelativeLayout.LayoutParams
                    params.apply {
                        width = ViewGroup.LayoutParams.MATCH_PARENT
                        height = ViewGroup.LayoutParams.MATCH_PARENT
                    }
                    simpleExoPlayerView.layoutParams = params
                    fullscreen = true
                    Log.d(TAG, "onClick: going to land")
                }
            }
        })
    }

    private fun play() {
        val bandwidthMeter = DefaultBandwidthMeter()
        // Util.getUserAgent uses "Exo2" as the application name part of the HTTP user agent.
        val dataSourceFactory: DataSource.Factory = DefaultDataSourceFactory(
            this@PlayerClass, Util.getUserAgent(
                this@PlayerClass,
                "Exo2"
            ), bandwidthMeter
        )
        // Chunkless preparation builds tracks from master playlist attributes without first
        // downloading segments; every load made through this source follows policy.
        val mediaSource = HlsMediaSource.Factory(dataSourceFactory)
            .setAllowChunklessPreparation(true).setLoadErrorHandlingPolicy(policy)
            .createMediaSource(Uri.parse(hlsVideoUri))

        // prepare starts loading asynchronously; with playWhenReady true, playback begins once
        // enough is buffered.
        player.prepare(mediaSource)
        simpleExoPlayerView.requestFocus()
        player.playWhenReady = true
    }

    override fun onPause() {
        super.onPause()
        // Only pauses; the player and its buffer stay alive, and nothing in this class sets
        // playWhenReady back to true later.
        player.setPlayWhenReady(false)
    }


    override fun onDestroy() {
        super.onDestroy()
        // The receiver is removed before release(), after which the player must not be used.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
        player.release()
    }

    /**
     * Returns true whenever the name lookup finishes without throwing and false on any exception,
     * such as a resolution failure; get() blocks the calling thread until the lookup ends.
     */
    fun isInternetAvailable(): Boolean {
        return try {
            // The lookup runs on its own thread, as Android refuses network calls on the main thread.
            val ipAddr = FutureTask { InetAddress.getByName("www.google.com") }.also { Thread(it).start() }.get()
            !ipAddr.equals("")
        } catch (e: Exception) {
            false
        }
    }
}
