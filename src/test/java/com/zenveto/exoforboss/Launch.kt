package com.zenveto.exoforboss

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The start command (see README): Robolectric, the app's host here, starts the launcher activity
 * that the manifest names and this prints each view of its screen with its id and label. It asserts
 * nothing, and its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        println("${type.simpleName} shows:")
        show(activity.findViewById(android.R.id.content))
    }

    private fun show(view: View) {
        if (view.id != View.NO_ID && view.resources.getResourcePackageName(view.id) == view.context.packageName) {
            println("  ${view.resources.getResourceEntryName(view.id)}: ${(view as? TextView)?.text ?: view.javaClass.simpleName}")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i))
    }
}
