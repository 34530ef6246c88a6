/*
 * Lets PlayerClass fail on an unreachable stream, then broadcasts a connectivity change and checks
 * how the receiver that MainActivity registers responds. With an active network the test expects
 * the error cleared and buffering resumed; with no active network it expects the error to stay.
 */
package com.zenveto.exoforboss

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import com.google.android.exoplayer2.Player
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** MainActivity registers ConnectionClass; PlayerClass, opened from it, waits in its error state. */
@RunWith(RobolectricTestRunner::class)
class ConnectionClassTest {
    private val app = RuntimeEnvironment.getApplication()
    private val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private fun failedPlayerGetsConnectivityChange() = openPlayer().get().player().also {
        waitForPlayerError(it)
        assertNotNull(it.playerError)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // Robolectric queues the broadcast on the main looper, so idling it runs the receiver
        // before the caller's assertions.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun connectedNetworkMakesThePlayerRetry() {
        assertNotNull(connectivity.activeNetworkInfo)
        val player = failedPlayerGetsConnectivityChange()
        assertNull(player.playerError)
        assertEquals(Player.STATE_BUFFERING, player.playbackState)
    }

    @Test
    fun noActiveNetworkReturnsWithoutRetry() {
        shadowOf(connectivity).setActiveNetworkInfo(null)
        // A receiver that never returns hangs Robolectric's main thread, which no test timeout ends.
        val watchdog = thread(isDaemon = true) {
            // If the broadcast has not returned after 120 seconds, halt ends the JVM; the
            // interrupt sent after a normal return lands in the catch and ends this thread
            // quietly.
            try { Thread.sleep(120_000); Runtime.getRuntime().halt(1) } catch (e: InterruptedException) {}
        }
        val player = failedPlayerGetsConnectivityChange()
        watchdog.interrupt()
        assertNotNull(player.playerError)
    }
}
