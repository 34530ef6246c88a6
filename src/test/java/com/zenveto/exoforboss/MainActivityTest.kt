/*
 * Checks MainActivity's buttons under Robolectric. The launcher intent must name MainActivity and
 * every button must show its expected label. Each link button must start a VIEW intent on its own
 * address, and a click from a view the activity does not know must start nothing.
 */
package com.zenveto.exoforboss

import android.content.Intent
import android.net.Uri
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * linkedMapOf keeps insertion order, so the labels are checked in the order listed.
     */
    private val labels = linkedMapOf(
        R.id.live to "Live", R.id.facebook to "Facebook", R.id.youtube to "YouTube",
        R.id.website to "Website", R.id.instagram to "Instagram", R.id.twitter to "Twitter",
        R.id.donate to "Donate", R.id.aboutus to "About us"
    )

    @Test
    fun launcherShowsEightLabelledButtons() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        for ((id, label) in labels) assertEquals(label, activity.findViewById<Button>(id).text.toString())
    }

    @Test
    fun eachLinkButtonViewsItsOwnUrl() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val urls = mapOf(
            R.id.facebook to "https://www.facebook.com/examplechannel",
            R.id.youtube to "https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID",
            R.id.website to "https://www.channel.example",
            R.id.instagram to "https://www.instagram.com/examplechannel/",
            R.id.twitter to "https://twitter.com/ExampleChannel",
            R.id.donate to "https://channel.example/donations/",
            R.id.aboutus to "https://channel.example/about-us/"
        )
        for ((id, url) in urls) {
            activity.findViewById<Button>(id).performClick()
            // nextStartedActivity removes the intent it returns, so each pass sees only its own
            // click; a click that started nothing gives null and fails on started.action.
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(Uri.parse(url), started.data)
        }
        // A freshly built view has no id, so it stands for a click from no known button.
        activity.onClick(android.view.View(activity))
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
