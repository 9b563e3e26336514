package com.belsavik.recipientAppAndroid

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import apistub.ApiServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command, not a test (surefire runs it only by name): starts the API stand-in
 * on 127.0.0.1, points the app at it, launches the manifest's launcher activity as a phone's
 * launcher would, starts each activity the app asks for, and prints the screen it reaches.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {

    @Test
    fun launch() {
        val server = ApiServer.start(Integer.getInteger("api.port", 0), "stubs/api-server/seed.json")
        System.setProperty("recipient.api.url", server.url())
        System.setProperty("recipient.receipt.url", server.url())
        val app = RuntimeEnvironment.getApplication()
        var activity = start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            activity = start(shadowOf(activity).nextStartedActivity ?: break)
        }
        println("Screen: ${activity.javaClass.simpleName}")
        texts(activity.window.decorView).forEach { println("  $it") }
        server.stop()
    }

    @Suppress("UNCHECKED_CAST")
    private fun start(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView -> listOfNotNull(view.text.takeIf { it.isNotBlank() }?.toString() ?: view.hint?.let { "[$it]" })
        else -> emptyList()
    }
}
