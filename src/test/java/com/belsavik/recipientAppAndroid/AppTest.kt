package com.belsavik.recipientAppAndroid

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import apistub.ApiServer
import com.belsavik.recipientAppAndroid.Utilities.DialogUtils
import com.belsavik.recipientAppAndroid.Utilities.managers.LoginManager
import com.belsavik.recipientAppAndroid.ui.fragments.PayloadCheckerFragment
import com.google.gson.JsonParser
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

const val ADA = "ada.recipient@example.org"

/**
 * Runs each test against the API stand-in on 127.0.0.1, reset to its seed, with the app's shared
 * state cleared. Retrofit calls back through the main looper, which the tests idle while waiting.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    companion object {
        val server: ApiServer by lazy {
            ApiServer.start(0, "stubs/api-server/seed.json").also {
                System.setProperty("recipient.api.url", it.url())
                System.setProperty("recipient.receipt.url", it.url())
            }
        }
    }

    @Before
    fun resetState() {
        server.reset()
        server.offline = false
        server.held = false
        DataSingleton.wantsDonation = false
        DataSingleton.size = ""
        DataSingleton.shouldSend = false
        PayloadCheckerFragment.payloadId = ""
        DialogUtils.getInstance().responseDone()
    }

    /** Signs in on the server, as LoginActivity does, and keeps the token through LoginManager. */
    fun signIn(email: String = ADA, password: String = "ada-pass-1"): String {
        val body = RequestBody.create(MediaType.parse("application/json"), """{"email":"$email","password":"$password"}""")
        val request = Request.Builder().url(server.url() + "/sessions/authenticate").post(body).build()
        val answer = OkHttpClient().newCall(request).execute().body()!!.string()
        val token = JsonParser().parse(answer).asJsonObject["token"].asString
        LoginManager.getInstance().auth = token
        return token
    }

    /** Ends the session on the server, so that the app's next call is refused. */
    fun endSession(token: String) {
        val request = Request.Builder().url(server.url() + "/sessions/deauthenticate").header("Authorization", token)
                .post(RequestBody.create(null, ByteArray(0))).build()
        OkHttpClient().newCall(request).execute().close()
    }

    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Leaves the screen that [action] gives before the server answers what it asked. */
    fun leaveBeforeTheAnswer(action: () -> ActivityController<*>) {
        server.held = true
        action().pause().stop().destroy()
        server.held = false
    }

    /** Lets answers already on their way arrive and run. */
    fun settle() {
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Waits for an alert on screen, as the app's dialogs show it. */
    fun waitForAlert(): AlertDialog {
        waitFor("an alert") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /** Waits for the alert with which the app's screens report a refused or failed request. */
    fun waitForFailureAlert(): AlertDialog = waitForAlert().also {
        assertTrue(alertMessage(it).contains("something went wrong"))
    }

    fun alertMessage(dialog: AlertDialog): String = shadowOf(dialog).message.toString()

    fun nextStarted(activity: Activity) = shadowOf(activity).nextStartedActivity.also { assertNotNull("an activity was started", it) }
}
