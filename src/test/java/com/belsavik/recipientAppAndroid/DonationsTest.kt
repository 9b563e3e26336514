package com.belsavik.recipientAppAndroid

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import com.belsavik.recipientAppAndroid.Models.Donation
import com.belsavik.recipientAppAndroid.Utilities.DialogUtils
import com.belsavik.recipientAppAndroid.Utilities.managers.LoginManager
import com.belsavik.recipientAppAndroid.ui.activities.MenuActionsActivity
import com.belsavik.recipientAppAndroid.ui.activities.SignatureActivity
import com.belsavik.recipientAppAndroid.ui.fragments.PayloadCheckerFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import java.text.SimpleDateFormat
import java.util.Locale
import android.support.v7.app.AlertDialog as SupportDialog

class DonationsTest : AppTest() {

    /**
     * This extra makes MenuActionsActivity open on the history; every test here uses it.
     */
    private val history = Intent().putExtra("fragmentToLaunch", "history")

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * signIn runs before setup, so the token is already stored when the screen's first fetch goes
     * out. The seed gives this account three donations.
     */
    private fun openHistory() = Robolectric.buildActivity(MenuActionsActivity::class.java, history).also {
        signIn()
        it.setup()
        waitFor("the history") { it.get().findViewById<RecyclerView>(R.id.list).childCount == 3 }
    }

    private fun openDetails(index: Int) = openHistory().also {
        it.get().findViewById<RecyclerView>(R.id.list).getChildAt(index).performClick()
        // A weight ending in Lbs shows that the donation's details have arrived. The ?. handles
        // polls made before that view exists.
        waitFor("the details") { it.get().findViewById<TextView>(R.id.donation_weight_content)?.text?.endsWith("Lbs") == true }
    }

    /**
     * The dialog's custom frame holds the WebView as its first child. lastLoadedUrl is the last
     * URL it was told to load.
     */
    private fun webViewUrl(dialog: SupportDialog) =
            shadowOf(dialog.findViewById<ViewGroup>(R.id.custom)!!.getChildAt(0) as WebView).lastLoadedUrl

    @Test
    fun historyListsNewestFirstRefreshesAndReportsFailure() {
        val activity = openHistory().get()
        val list = activity.findViewById<RecyclerView>(R.id.list)
        // Each row carries its Donation as the view tag. The ids run from the newest at the top to
        // the oldest.
        assertEquals(listOf("d-103", "d-102", "d-101"), (0..2).map { (list.getChildAt(it).tag as Donation).dropoffId })
        // The seconds value times 1000 gives milliseconds. It is formatted in the default time
        // zone as "MMMM dd yyyy", then " at ", then "h:mm a".
        val at = 1702000000L * 1000
        val date = SimpleDateFormat("MMMM dd yyyy", Locale.US).format(at) + " at " + SimpleDateFormat("h:mm a", Locale.US).format(at)
        assertEquals(date, list.getChildAt(0).findViewById<TextView>(R.id.date_text_view).text.toString())

        // Pull to refresh: the listener the fragment gave its SwipeRefreshLayout.
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.refresh_layout)
        // The listener is read by reflection because SwipeRefreshLayout does not expose it.
        // Calling onRefresh does what a pull gesture would.
        val pull = ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(swipe, "mListener")
        val before = list.adapter
        swipe.isRefreshing = true
        pull.onRefresh()
        waitFor("the refresh") { !swipe.isRefreshing }
        // A different adapter object shows that the refresh rebuilt the list instead of keeping
        // the old one.
        assertNotSame(before, list.adapter)

        server.reset() // ends the session: the next fetch answers 401
        swipe.isRefreshing = true
        pull.onRefresh()
        waitForFailureAlert()
        // The spinner must stop on a failed refresh as well as on a successful one.
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun detailsShowTimeWeightAndPayloadsAndOpenTheChecker() {
        val activity = openDetails(1).get() // d-102: its only payload has no Pounds
        // With no Pounds on its only payload, the total weight shows as 0.
        assertEquals("0 Lbs", text(activity, R.id.donation_weight_content))
        // Here the time uses "MMMM dd yyyy h:mm a", with no " at " as in the list rows.
        assertEquals(SimpleDateFormat("MMMM dd yyyy h:mm a", Locale.US).format(1701000000L * 1000),
                text(activity, R.id.donation_time_content))
        val bags = activity.findViewById<RecyclerView>(R.id.bags_recycler_view)
        waitFor("the payloads") { bags.childCount == 1 }
        assertEquals("p-103", bags.getChildAt(0).findViewById<TextView>(R.id.payload_id_tv).text.toString())

        bags.getChildAt(0).performClick()
        // Tapping a payload puts the checker into content_frame and records the payload id in
        // PayloadCheckerFragment.payloadId. resetState clears that id before each test.
        waitFor("the checker") { activity.supportFragmentManager.findFragmentById(R.id.content_frame) is PayloadCheckerFragment }
        assertEquals("p-103", PayloadCheckerFragment.payloadId)
    }

    @Test
    fun unsignedDonationAsksToSignAndUploadsTheSignature() {
        val details = openDetails(0) // d-103, task t-103, unsigned
        val activity = details.get()
        // An unsigned donation raises the sign prompt by itself once its details load, without any
        // further tap.
        val prompt = waitForAlert()
        assertTrue(alertMessage(prompt).contains("nobody signed"))
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // peekNextStartedActivity leaves the intent in place, so nextStarted can still take it on
        // the next line.
        waitFor("the signature screen") { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = nextStarted(activity)
        assertEquals(SignatureActivity::class.java.name, intent.component!!.className)
        // The task id and the weight reach SignatureActivity as extras on the intent.
        assertEquals("t-103", intent.getStringExtra("task_id"))
        assertEquals("20 Lbs", intent.getStringExtra("drop_off_weight"))
        // The details screen is paused while the signature screen is in front. It is resumed only
        // after the result has been delivered.
        details.pause()

        // The receipt is tapped once before its answer can arrive (nothing idles the looper yet).
        val controller = Robolectric.buildActivity(SignatureActivity::class.java, intent).create()
        val sign = controller.get()
        val receipt = sign.findViewById<View>(R.id.signature_receipt_button)
        receipt.performClick()
        // Tapped before the receipt's answer has been handled, the button gives the "could not be
        // found" alert instead of opening the receipt.
        assertTrue(alertMessage(ShadowAlertDialog.getLatestAlertDialog()).contains("could not be found"))
        controller.start().postCreate(null).resume().visible()
        // The click is repeated on every poll, because the receipt may arrive between two polls.
        waitFor("the receipt") { receipt.performClick(); ShadowDialog.getLatestDialog() is SupportDialog }
        // startsWith accepts anything the receipt URL carries after the task id.
        assertTrue(webViewUrl(ShadowDialog.getLatestDialog() as SupportDialog).startsWith(server.url() + "/receipts/t-103"))

        // The first child of linearLayout is the drawing pad. A down, a move and an up at 10, 60
        // and 90 draw one diagonal stroke.
        val pad = sign.findViewById<ViewGroup>(R.id.linearLayout).getChildAt(0)
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 60f, MotionEvent.ACTION_UP to 90f)) {
            pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, x, 0))
        }
        // With the server offline the upload fails and shows the "unknown error" alert, but the
        // screen stays open, so the same stroke is sent again once the server is back.
        server.offline = true
        sign.findViewById<Button>(R.id.getsign).performClick()
        waitFor("the failed upload") { alertMessage(ShadowAlertDialog.getLatestAlertDialog()).contains("unknown error") }
        assertFalse(sign.isFinishing)
        server.offline = false
        sign.findViewById<Button>(R.id.getsign).performClick()
        waitFor("the upload") { sign.isFinishing }
        // After the upload, the server's task holds the uploaded image's URL in Signature.
        assertEquals(server.url() + "/signatures/t-103.png", server.task("t-103")["Signature"].asString)

        // Robolectric does not pass the result back by itself, so the test hands
        // SignatureActivity's result code and intent to the details screen.
        shadowOf(activity).receiveResult(intent, shadowOf(sign).resultCode, shadowOf(sign).resultIntent)
        details.resume()
        // The button's text changes to "View Signature" once the details screen sees the new
        // signature.
        waitFor("the signed state") { text(activity, R.id.signaure_button) == "View Signature" }
    }

    @Test
    fun receiptFailureEndsTheWait() {
        // The server is offline from the start, so the receipt fetch made during setup fails.
        // Waiting for the wait dialog to close shows that the failure has been handled.
        server.offline = true
        val intent = Intent().putExtra("task_id", "t-103").putExtra("drop_off_weight", "20 Lbs")
        val sign = Robolectric.buildActivity(SignatureActivity::class.java, intent).setup().get()
        waitFor("the failed receipt") { !DialogUtils.getInstance().isActive }
        sign.findViewById<View>(R.id.signature_receipt_button).performClick()
        // After a failed fetch, the button still gives the not-found alert rather than an empty
        // dialog.
        assertTrue(alertMessage(ShadowAlertDialog.getLatestAlertDialog()).contains("could not be found"))
    }

    @Test
    fun answersThatComeAfterLeavingAreIgnored() {
        signIn()
        // The history screen is destroyed while the server holds back its answer. When that answer
        // is released, it must not act on the destroyed screen.
        leaveBeforeTheAnswer { Robolectric.buildActivity(MenuActionsActivity::class.java, history).setup() }
        // The wait dialog closing is the sign that the held answer has arrived and run.
        waitFor("the history") { !DialogUtils.getInstance().isActive }

        val details = openDetails(2) // d-101, signed: no prompt
        // settle lets both fetches of the details answer before the session is ended.
        settle()
        // Once the session has ended, the fetch made again on resume is refused by the server.
        endSession(LoginManager.getInstance().auth!!)
        leaveBeforeTheAnswer { details.pause().resume() } // fetches again, and is refused
        waitFor("the refusal") { !DialogUtils.getInstance().isActive }

        // A refused history answer that arrives after its screen is gone must be ignored too.
        leaveBeforeTheAnswer { Robolectric.buildActivity(MenuActionsActivity::class.java, history).setup() }
        waitFor("the refused history") { !DialogUtils.getInstance().isActive }
    }

    @Test
    fun signedDonationShowsItsSignature() {
        val activity = openDetails(2).get() // d-101, signed
        waitFor("the signed state") { text(activity, R.id.signaure_button) == "View Signature" }
        assertEquals("20 Lbs", text(activity, R.id.donation_weight_content))
        settle() // lets the other of the two fetches answer too
        // No alert at all shows that a signed donation does not prompt for a signature.
        assertNull("no prompt to sign", ShadowAlertDialog.getLatestAlertDialog())
        activity.findViewById<Button>(R.id.signaure_button).performClick()
        // Tapping "View Signature" loads the task's stored signature URL in a WebView dialog.
        assertEquals(server.url() + "/signatures/t-101.png", webViewUrl(ShadowDialog.getLatestDialog() as SupportDialog))
    }
}
