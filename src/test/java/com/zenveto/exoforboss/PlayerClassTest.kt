/*
 * Shared helpers open PlayerClass from MainActivity's Live button, reach its SimpleExoPlayer
 * through the PlayerView, and run Robolectric's clock until the stream load fails; the
 * connectivity tests reuse them. The tests check the stream, orientation and autoplay on open, and
 * the error with its toast and log. They also check the private load-error policy, read by
 * reflection, and the fullscreen toggle's view and window changes in both directions. The last
 * test checks that pause clears playWhenReady and that destroy leaves the player idle with its
 * playback thread stopped.
 */
package com.zenveto.exoforboss

import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy
import com.google.android.exoplayer2.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.IOException
import java.time.Duration

/** Opens PlayerClass the way the app does: from MainActivity's Live button. */
fun openPlayer(): ActivityController<PlayerClass> {
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    main.findViewById<Button>(R.id.live).performClick()
    // The click only records the intent on the shadow, and building PlayerClass from it passes on
    // whatever data and extras MainActivity set.
    val intent = shadowOf(main).nextStartedActivity
    return Robolectric.buildActivity(PlayerClass::class.java, intent).setup()
}

/**
 * The cast throws if the view holds no player or a different Player type.
 */
fun PlayerClass.player() = findViewById<PlayerView>(R.id.exoplayer_view).player as SimpleExoPlayer

/** Runs Robolectric's clock until the unreachable stream's load retries give up. */
fun waitForPlayerError(player: SimpleExoPlayer) {
    var seconds = 0
    // The 600-step cap bounds the wait at ten simulated minutes; a player that never fails ends
    // the loop with a null error, and the caller's assertion fails.
    while (player.playerError == null && seconds < 600) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The short real sleep gives the player's separate playback thread time to work between
        // clock steps.
        Thread.sleep(20)
        seconds++
    }
}

@RunWith(RobolectricTestRunner::class)
class PlayerClassTest {
    @Test
    fun liveOpensPlayerThatPlaysTheStreamAndReportsItsError() {
        val activity = openPlayer().get()
        val player = activity.player()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        assertEquals(Uri.parse("https://stream.example/live/playlist.m3u8"), player.currentMediaItem!!.playbackProperties!!.uri)
        assertTrue(player.playWhenReady)
        waitForPlayerError(player)
        assertNotNull(player.playerError)
        assertEquals(Player.STATE_IDLE, player.playbackState)
        assertEquals("Idle", ShadowToast.getTextOfLatestToast())
        // The test expects the activity to log each retry delay it computes under this tag.
        assertTrue(ShadowLog.getLogsForTag("TAG").any { it.msg.startsWith("getRetryDelayMsFor: ") })
    }

    @Test
    fun loadErrorPolicyRetriesHttpFailuresOnlyAndNeverExcludes() {
        val activity = openPlayer().get()
        // policy is private, so reflection reads it; renaming the field makes getDeclaredField
        // throw NoSuchFieldException.
        val field = PlayerClass::class.java.getDeclaredField("policy").apply { isAccessible = true }
        val policy = field.get(activity) as LoadErrorHandlingPolicy
        val http = HttpDataSource.HttpDataSourceException(IOException(), DataSpec(Uri.EMPTY), HttpDataSource.HttpDataSourceException.TYPE_OPEN)
        // Two hundred calls with an HTTP open failure sample the retry delay; every delay must
        // fall within 1000 to 9000 ms, and the set must hold more than one value, so a fixed delay
        // fails.
        val delays = (1..200).map { policy.getRetryDelayMsFor(C.DATA_TYPE_MANIFEST, 0, http, it) }
        assertTrue(delays.all { it in 1000..9000 })
        assertTrue(delays.toSet().size > 1)
        // A plain IOException is not an HTTP failure, and TIME_UNSET here tells ExoPlayer to stop
        // retrying and report the error.
        assertEquals(C.TIME_UNSET, policy.getRetryDelayMsFor(C.DATA_TYPE_MEDIA, 0, IOException(), 1))
        // TIME_UNSET as the exclusion duration means the failing source is never excluded.
        assertEquals(C.TIME_UNSET, policy.getBlacklistDurationMsFor(C.DATA_TYPE_MEDIA, 0, http, 1))
        assertTrue(policy.getMinimumLoadableRetryCount(C.DATA_TYPE_MEDIA) >= 20)
    }

    @Test
    fun fullscreenIconTogglesFullscreenAndBack() {
        val activity = openPlayer().get()
        val view = activity.findViewById<PlayerView>(R.id.exoplayer_view)
        val icon = view.findViewById<ImageView>(R.id.exo_fullscreen_icon)
        icon.performClick()
        // Idling runs anything the click posted to the main looper before the state is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.drawable.ic_baseline_fullscreen_exit_24, shadowOf(icon.drawable).createdFromResId)
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY,
            activity.window.decorView.systemUiVisibility)
        assertFalse(activity.supportActionBar!!.isShowing)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, activity.requestedOrientation)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.layoutParams.height)
        icon.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.drawable.ic_fullscreen_open, shadowOf(icon.drawable).createdFromResId)
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, activity.window.decorView.systemUiVisibility)
        assertTrue(activity.supportActionBar!!.isShowing)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        // The restored height is 200 scaled by the screen density, for example 400 px at density
        // 2.0.
        assertEquals((200 * activity.resources.displayMetrics.density).toInt(), view.layoutParams.height)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.layoutParams.width)
    }

    @Test
    fun pauseStopsPlayWhenReadyAndDestroyReleasesThePlayer() {
        val controller = openPlayer()
        val player = controller.get().player()
        controller.pause()
        assertFalse(player.playWhenReady)
        // Pausing only clears playWhenReady; the player is still expected to be buffering.
        assertEquals(Player.STATE_BUFFERING, player.playbackState)
        controller.stop().destroy()
        assertEquals(Player.STATE_IDLE, player.playbackState)
        // Destroy is expected to release the player and end its playback looper's thread.
        assertFalse(player.playbackLooper.thread.isAlive)
    }
}
