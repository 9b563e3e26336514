package com.belsavik.recipientAppAndroid

import android.app.AlertDialog
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import com.belsavik.recipientAppAndroid.Firebase.FirebaseIDService
import com.belsavik.recipientAppAndroid.Utilities.managers.LoginManager
import com.belsavik.recipientAppAndroid.ui.activities.LoginActivity
import com.belsavik.recipientAppAndroid.ui.activities.MainActivity
import com.belsavik.recipientAppAndroid.ui.activities.SplashActivity
import com.google.firebase.iid.FirebaseInstanceId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger

class LoginTest : AppTest() {

    @Test
    fun splashOpensLoginWithoutSessionAndMainWithOne() {
        // With no token stored, the splash screen opens LoginActivity and finishes itself.
        val first = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(LoginActivity::class.java.name, nextStarted(first).component!!.className)
        assertTrue(first.isFinishing)

        // signIn puts a token straight into LoginManager, so the second splash screen takes the
        // signed-in route.
        signIn()
        val second = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, nextStarted(second).component!!.className)
    }

    /**
     * Fills in the form and taps sign-in without waiting for an answer; each caller waits for what
     * it needs.
     */
    private fun logIn(password: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.email_input).setText(ADA)
        activity.findViewById<EditText>(R.id.password_input).setText(password)
        activity.findViewById<Button>(R.id.sign_in_button).performClick()
        return activity
    }

    @Test
    fun loginKeepsTheSessionAndOpensMain() {
        // What the API client writes to the log, where other apps may read it.
        val logged = CopyOnWriteArrayList<String>()
        // The handler collects every message published on this logger while the sign-in runs.
        val log = Logger.getLogger("okhttp3.OkHttpClient")
        val handler = object : Handler() {
            override fun publish(record: LogRecord) { logged.add(record.message) }
            override fun flush() {}
            override fun close() {}
        }
        log.addHandler(handler)
        try {
            val activity = logIn("ada-pass-1")
            waitFor("login") { activity.isFinishing }
            assertEquals(MainActivity::class.java.name, nextStarted(activity).component!!.className)
            // isLive confirms that the stored token is a session the server knows.
            assertTrue(server.isLive(LoginManager.getInstance().auth))
        } finally {
            // Removing the handler in finally means a failed assertion does not leave it on the
            // shared logger for later tests.
            log.removeHandler(handler)
        }
        // The request's path must appear in the log, which shows that logging was captured.
        // Neither the password nor the token may appear in it.
        assertTrue(logged.any { it.contains("/sessions/authenticate") })
        assertFalse(logged.any { it.contains("ada-pass-1") || it.contains(LoginManager.getInstance().auth!!) })
    }

    @Test
    fun wrongPasswordSaysSoAndSavesNothing() {
        val activity = logIn("wrong")
        // A wrong password gives the sign-in alert, leaves the screen open, and stores no token.
        assertTrue(alertMessage(waitForAlert()).contains("could not sign you in"))
        assertFalse(activity.isFinishing)
        assertNull(LoginManager.getInstance().auth)
    }

    @Test
    fun pushTokenIsSentOnStartAndOnRefresh() {
        signIn()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The token read from FirebaseInstanceId must be the one the server recorded for this
        // account.
        val token = FirebaseInstanceId.getInstance().token
        waitFor("the token on start") { server.fcmTokens(ADA).size == 1 }
        assertEquals(token, server.fcmTokens(ADA)[0]["token"].asString)

        // Starting FirebaseIDService with the INSTANCE_ID_EVENT action makes it send the token
        // again, which adds a second entry on the server.
        Robolectric.buildService(FirebaseIDService::class.java, Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                .create().startCommand(0, 1)
        waitFor("the token on refresh") { server.fcmTokens(ADA).size == 2 }
    }

    @Test
    fun logOutEndsTheSessionAndReturnsToLogin() {
        val token = signIn()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // RoboMenuItem passes the log_out item directly to the navigation handler.
        activity.onNavigationItemSelected(RoboMenuItem(R.id.log_out))
        // Log-out goes ahead when the confirmation dialog's negative button is tapped.
        waitForAlert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        waitFor("log-out") { activity.isFinishing }
        // After log-out the server's session is over, the stored token is gone, and LoginActivity
        // is the next screen.
        assertFalse(server.isLive(token))
        assertNull(LoginManager.getInstance().auth)
        assertEquals(LoginActivity::class.java.name, nextStarted(activity).component!!.className)
    }
}
