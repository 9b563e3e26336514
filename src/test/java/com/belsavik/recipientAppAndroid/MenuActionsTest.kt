/*
 * Robolectric tests cover MenuActionsActivity, which shows the screen named by its
 * "fragmentToLaunch" extra: the agency_info profile editor or the feedback form. build signs in,
 * keeps the token for endSession, and runs the activity through setup. open returns the activity
 * itself, and openInfo also waits until the profile fetched from the server fills the agency name.
 * The tests edit views and then check the profile or feedback the server stored. They also check
 * failure alerts, answers that arrive after leaving, recreation and the back warning.
 */
package com.belsavik.recipientAppAndroid

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.belsavik.recipientAppAndroid.Utilities.DialogUtils
import com.belsavik.recipientAppAndroid.ui.activities.MenuActionsActivity
import com.google.gson.JsonNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import android.support.v7.app.AlertDialog as SupportAlertDialog

class MenuActionsTest : AppTest() {

    /**
     * Holds the token from the latest sign-in, so tests can end that session mid-screen.
     */
    private var token = ""

    /**
     * Only creates the controller; callers run setup, and because screen does not sign in, the
     * server answers depend on an earlier signIn.
     */
    private fun screen(name: String) =
            Robolectric.buildActivity(MenuActionsActivity::class.java, Intent(Intent.ACTION_VIEW).putExtra("fragmentToLaunch", name))

    private fun build(name: String, email: String = ADA, password: String = "ada-pass-1"): ActivityController<MenuActionsActivity> {
        token = signIn(email, password)
        return screen(name).setup()
    }

    private fun open(screen: String) = build(screen).get()

    /**
     * Waiting for the seeded agency name means the fetched profile has filled the views before a
     * test reads or edits them.
     */
    private fun openInfo() = open("agency_info").also { a ->
        waitFor("the profile") { a.text(R.id.agency_name_content) == "Harbor Street Pantry" }
    }

    private fun MenuActionsActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun MenuActionsActivity.click(id: Int) = findViewById<View>(id).performClick()

    private fun MenuActionsActivity.box(id: Int) = findViewById<CheckBox>(id)

    @Test
    fun agencyInfoShowsTheProfile() {
        val a = openInfo()
        assertEquals("CA", a.text(R.id.state_content))
        assertEquals("Ola Berg", a.text(R.id.additional_contact_et))
        assertEquals("120", a.text(R.id.people_fed_daily_input))
        // Restrictions 5 = 000101: seafood and raw meat restricted (unchecked), the rest accepted.
        assertEquals(listOf(true, true, true, false, true, false),
                listOf(R.id.frozen_food_checkBox, R.id.cold_prepared_food_checkBox, R.id.hot_prepared_food_checkBox,
                        R.id.seafood_checkBox, R.id.dairy_checkBox, R.id.raw_meat_checkBox).map { a.box(it).isChecked })
    }

    @Test
    fun editsAreSavedAndCloseTheScreen() {
        val a = openInfo()
        a.findViewById<EditText>(R.id.agency_name_content).setText("Harbor Pantry")

        a.click(R.id.people_fed_daily_click_box)
        // The people-fed selector comes from the Anko stub, which builds a platform
        // android.app.AlertDialog, so ShadowAlertDialog can find it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        assertEquals("101-250", a.text(R.id.people_fed_daily_input))

        a.click(R.id.monday_click_box)
        // The day picker is a support AlertDialog instead, so it is fetched through ShadowDialog
        // and cast.
        val day = ShadowDialog.getLatestDialog() as SupportAlertDialog
        day.listView.performItemClick(null, 0, 0) // "6 AM - 7 AM", the top bit
        day.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Waits for the dialog to close so that the day's choice is applied before Save.
        waitFor("the day's Save") { !day.isShowing }

        a.box(R.id.frozen_food_checkBox).performClick() // accepted -> restricted, the top of six bits
        a.click(R.id.save_button)
        waitFor("the save") { a.isFinishing }

        val stored = server.profile(ADA)
        assertEquals("Harbor Pantry", stored["Agency"].asString)
        assertEquals("101-250", stored["PeopleFed"].asString)
        // Monday, like the untouched Tuesday, keeps its stored 4080 and gains 0x8000 from the
        // first row, which is 36848 in all.
        assertEquals(4080 or 0x8000, stored["Availability"].asJsonObject["Monday"].asInt)
        assertEquals(4080, stored["Availability"].asJsonObject["Tuesday"].asInt)
        // The stored 5 (000101) gains 32 (100000) from the frozen box, giving 37 (100101).
        assertEquals(5 or 32, stored["Restrictions"].asInt)
    }

    @Test
    fun failedSaveWarnsAndStays() {
        val a = openInfo()
        endSession(token)
        a.click(R.id.save_button)
        val refused = waitForFailureAlert()
        assertFalse(a.isFinishing)

        // The session is over, so the profile is not fetched either, and Save has nothing to send.
        refused.dismiss()
        // b is set up without a fresh signIn, so its profile fetch uses the ended session.
        val b = screen("agency_info").setup().get()
        waitForFailureAlert()
        b.click(R.id.save_button)
        assertFalse(b.isFinishing)
    }

    @Test
    fun aProfileWithoutAddressAvailabilityOrContactsTakesEdits() {
        val ben = "ben.recipient@example.org" // seeded with no contacts
        // Address and Availability become JSON null in the stored profile before the screen loads,
        // so the screen has to build both from nothing.
        server.profile(ben).apply { add("Address", JsonNull.INSTANCE); add("Availability", JsonNull.INSTANCE) }
        val a = build("agency_info", ben, "ben-pass-2").get()
        waitFor("the profile") { a.text(R.id.agency_name_content) == "Eastside Shelter" }
        a.findViewById<EditText>(R.id.additional_contact_et).setText("Ife Okafor")
        a.findViewById<EditText>(R.id.street_input).setText("9 North Rd")
        a.click(R.id.monday_click_box)
        val day = ShadowDialog.getLatestDialog() as SupportAlertDialog
        day.listView.performItemClick(null, 0, 0)
        day.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the day's Save") { !day.isShowing }
        a.click(R.id.save_button)
        waitFor("the save") { a.isFinishing }

        val stored = server.profile(ben)
        // The typed contact must become the first entry of a Contacts array for a profile that had
        // none.
        assertEquals("Ife Okafor", stored["Contacts"].asJsonArray[0].asJsonObject["Name"].asString)
        assertEquals("9 North Rd", stored["Address"].asJsonObject["Street"].asString)
        // With no stored availability, Monday holds only the first row's 0x8000.
        assertEquals(0x8000, stored["Availability"].asJsonObject["Monday"].asInt)
    }

    @Test
    fun answersThatComeAfterLeavingAreIgnored() {
        token = signIn()
        // The three cases leave before a profile load, a successful save and a refused feedback
        // send are answered, and none of them may break the test run.
        leaveBeforeTheAnswer { screen("agency_info").setup() }
        settle()

        val info = build("agency_info")
        waitFor("the profile") { info.get().text(R.id.agency_name_content) == "Harbor Street Pantry" }
        info.get().findViewById<EditText>(R.id.agency_name_content).setText("Harbor Pantry")
        leaveBeforeTheAnswer { info.also { it.get().click(R.id.save_button) } }
        // The save still reaches the server even though its screen was left first.
        waitFor("the save") { server.profile(ADA)["Agency"].asString == "Harbor Pantry" }
        settle()

        val feedback = build("feedback")
        endSession(token)
        leaveBeforeTheAnswer { feedback.also { it.get().click(R.id.send_feedback_button) } }
        // The late refusal has to bring DialogUtils out of its active state.
        waitFor("the refusal") { !DialogUtils.getInstance().isActive }
    }

    @Test
    fun recreationKeepsTheScreenAndWhatWasTyped() {
        val screen = build("feedback")
        screen.get().findViewById<EditText>(R.id.feedback_input).setText("More bread")
        // recreate destroys and rebuilds the activity, so the same screen, its action-bar title
        // and the typed text must all come back.
        screen.recreate()
        assertEquals("More bread", screen.get().findViewById<EditText>(R.id.feedback_input).text.toString())
        assertEquals("Send Us Feedback", screen.get().supportActionBar!!.title)
    }

    @Test
    fun feedbackIsSentOrAFailureShown() {
        val a = open("feedback")
        a.findViewById<EditText>(R.id.feedback_input).setText("More bread, please")
        a.click(R.id.send_feedback_button)
        waitFor("the feedback") { a.isFinishing }
        assertEquals("More bread, please", server.feedback(ADA).single()["feedback"].asString)

        val b = open("feedback")
        endSession(token)
        b.click(R.id.send_feedback_button)
        val refused = waitForFailureAlert()
        assertFalse(b.isFinishing)

        refused.dismiss()
        // After a refusal, this also checks a dropped connection on the same screen.
        server.offline = true
        b.click(R.id.send_feedback_button)
        waitForFailureAlert()
        assertFalse(b.isFinishing)
    }

    @Test
    fun backAsksBeforeLeavingEitherScreen() {
        // Each screen is paired with a phrase its own back warning must contain, after the
        // question both warnings share.
        for ((screen, warning) in listOf("agency_info" to "Any changed you have made", "feedback" to "Your feedback will not be saved")) {
            val a = open(screen)
            // Back is pressed only once a fragment is visible, so it reaches the screen itself.
            waitFor("the $screen screen") { a.supportFragmentManager.fragments.any { it.isVisible } }
            a.onBackPressed()
            val alert = waitForAlert()
            assertTrue(alertMessage(alert).startsWith("Are you sure you want to exit?"))
            assertTrue(alertMessage(alert).contains(warning))
            assertFalse(a.isFinishing)
            alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
            waitFor("leaving") { a.isFinishing }
        }
    }
}
