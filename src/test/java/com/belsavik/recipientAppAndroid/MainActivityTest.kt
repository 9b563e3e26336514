/*
 * Robolectric tests walk MainActivity through its screens and check what the server received. The
 * screens go NeedDropoffFragment, then DropoffSizeFragment after a yes, then FinishedFragment.
 * start sets up the activity and waits for the first screen. shown reads whichever fragment fills
 * content_frame, so each step waits until that fragment has the expected class. Tests that submit
 * call signIn before start. The tests also cover refused and dropped submits, the help call and
 * the warning on back.
 */
package com.belsavik.recipientAppAndroid

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.support.design.widget.FloatingActionButton
import android.widget.Button
import com.belsavik.recipientAppAndroid.ui.activities.MainActivity
import com.belsavik.recipientAppAndroid.ui.fragments.DropoffSizeFragment
import com.belsavik.recipientAppAndroid.ui.fragments.FinishedFragment
import com.belsavik.recipientAppAndroid.ui.fragments.NeedDropoffFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

class MainActivityTest : AppTest() {

    private lateinit var activity: MainActivity

    /**
     * start assigns the activity field, which shown, click and tapNext all read, so those helpers
     * only work after start has run.
     */
    private fun start(): MainActivity {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("the first screen") { shown() is NeedDropoffFragment }
        return activity
    }

    /**
     * Before any fragment is added this gives null, and an is-check on null is false, so waitFor
     * keeps waiting.
     */
    private fun shown() = activity.supportFragmentManager.findFragmentById(R.id.content_frame)

    private fun click(id: Int) = activity.findViewById<Button>(id).performClick()

    private fun tapNext() = activity.findViewById<FloatingActionButton>(R.id.floatingActionButton).performClick()

    @Test
    fun yesAndASizeSendWantsFoodWithThatSize() {
        signIn()
        start()
        // The next button stays disabled until yes or no is chosen.
        assertFalse(activity.findViewById<FloatingActionButton>(R.id.floatingActionButton).isEnabled)
        click(R.id.yes_button)
        tapNext()
        waitFor("the sizes") { shown() is DropoffSizeFragment }
        click(R.id.medium)
        tapNext()
        waitFor("the answer") { shown() is FinishedFragment }
        // single() throws unless exactly one body was posted, so this also checks that the submit
        // went out once and only once.
        val sent = server.responses(ADA).single()
        assertTrue(sent["wantsFood"].asBoolean)
        assertEquals("MEDIUM", sent["size"].asString)

        // Next on the finished screen starts over at the first screen.
        tapNext()
        waitFor("a new start") { shown() is NeedDropoffFragment }
    }

    @Test
    fun noSendsWantsFoodFalse() {
        signIn()
        start()
        click(R.id.no_button)
        tapNext()
        waitFor("the answer") { shown() is FinishedFragment }
        assertFalse(server.responses(ADA).single()["wantsFood"].asBoolean)
    }

    @Test
    fun aFailedSubmitKeepsTheScreenAndSaysSo() {
        val token = signIn()
        start()
        // The token is ended after the screen is up, so the submit below is refused by the server
        // rather than failing at startup.
        endSession(token)
        click(R.id.no_button)
        tapNext()
        val refused = waitForFailureAlert()
        assertTrue(shown() is NeedDropoffFragment)

        refused.dismiss()
        // The second failure has the connection dropped unanswered, and the screen must again stay
        // where it is.
        server.offline = true
        tapNext()
        waitForFailureAlert()
        assertTrue(shown() is NeedDropoffFragment)
    }

    @Test
    fun helpCallsTheHelpLine() {
        // The permission is granted up front so that confirming the help dialog can place the call
        // at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE)
        start()
        activity.onNavigationItemSelected(RoboMenuItem(R.id.help))
        waitForAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The call intent is queued asynchronously, so this waits for it before nextStarted takes
        // it.
        waitFor("the call") { shadowOf(activity).peekNextStartedActivity() != null }
        val call = nextStarted(activity)
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals(Uri.parse("tel:+15555550100"), call.data)
    }

    @Test
    fun backWarnsBeforeLeaving() {
        start()
        activity.onBackPressed()
        val warning = waitForAlert()
        // Back alone only raises the warning; the negative button below is the one that leaves.
        assertFalse(activity.isFinishing)
        warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        waitFor("leaving") { activity.isFinishing }
    }
}
