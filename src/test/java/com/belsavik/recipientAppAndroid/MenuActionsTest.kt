package com.belsavik.recipientAppAndroid

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.belsavik.recipientAppAndroid.ui.activities.MenuActionsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import android.support.v7.app.AlertDialog as SupportAlertDialog

class MenuActionsTest : AppTest() {

    private var token = ""

    private fun open(screen: String): MenuActionsActivity {
        token = signIn()
        val intent = Intent(Intent.ACTION_VIEW).putExtra("fragmentToLaunch", screen)
        return Robolectric.buildActivity(MenuActionsActivity::class.java, intent).setup().get()
    }

    private fun openInfo() = open("agency_info").also { a ->
        waitFor("the profile") { a.text(R.id.agency_name_content) == "Harbor Street Pantry" }
    }

    private fun MenuActionsActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun MenuActionsActivity.click(id: Int) = findViewById<View>(id).performClick()

    private fun MenuActionsActivity.box(id: Int) = findViewById<CheckBox>(id)

    /** Ends the app's session on the server, so its next call is refused. */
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
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        assertEquals("101-250", a.text(R.id.people_fed_daily_input))

        a.click(R.id.monday_click_box)
        val day = ShadowDialog.getLatestDialog() as SupportAlertDialog
        day.listView.performItemClick(null, 0, 0) // "6 AM - 7 AM", the top bit
        day.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the day's Save") { !day.isShowing }

        a.box(R.id.frozen_food_checkBox).performClick() // accepted -> restricted, the top of six bits
        a.click(R.id.save_button)
        waitFor("the save") { a.isFinishing }

        val stored = server.profile(ADA)
        assertEquals("Harbor Pantry", stored["Agency"].asString)
        assertEquals("101-250", stored["PeopleFed"].asString)
        assertEquals(4080 or 0x8000, stored["Availability"].asJsonObject["Monday"].asInt)
        assertEquals(4080, stored["Availability"].asJsonObject["Tuesday"].asInt)
        assertEquals(5 or 32, stored["Restrictions"].asInt)
    }

    @Test
    fun failedSaveWarnsAndStays() {
        val a = openInfo()
        endSession(token)
        a.click(R.id.save_button)
        assertTrue(alertMessage(waitForAlert()).contains("something went wrong"))
        assertFalse(a.isFinishing)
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
        assertTrue(alertMessage(waitForAlert()).contains("something went wrong"))
        assertFalse(b.isFinishing)
    }

    @Test
    fun backAsksBeforeLeavingEitherScreen() {
        for ((screen, warning) in listOf("agency_info" to "Any changed you have made", "feedback" to "Your feedback will not be saved")) {
            val a = open(screen)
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
