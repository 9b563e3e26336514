/*
 * An Android screen that shows one of several menu fragments in a single content frame, picked by
 * the "fragmentToLaunch" intent extra and given a matching toolbar title. Taps in the history and
 * details lists open deeper fragments and pass the chosen item through static fields
 * (selectedDropoff here, payloadId on PayloadCheckerFragment), which are set just before the
 * transaction is committed. Back and the up arrow both go through onBackPressed, which looks up
 * fragment tags to warn before leaving the info or feedback screens and otherwise notifies
 * DialogUtils and goes back as usual.
 */
package com.belsavik.recipientAppAndroid.ui.activities

import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem

import com.belsavik.recipientAppAndroid.Models.Donation
import com.belsavik.recipientAppAndroid.Models.Payload
import com.belsavik.recipientAppAndroid.R
import com.belsavik.recipientAppAndroid.Utilities.DialogUtils
import com.belsavik.recipientAppAndroid.ui.fragments.DonationDetailsFragment
import com.belsavik.recipientAppAndroid.ui.fragments.DonationHistoryFragment
import com.belsavik.recipientAppAndroid.ui.fragments.FeedbackFragment
import com.belsavik.recipientAppAndroid.ui.fragments.PayloadCheckerFragment
import com.belsavik.recipientAppAndroid.ui.fragments.RecipientInfoFragment

import org.jetbrains.anko.alert

class MenuActionsActivity : AppCompatActivity(),
        FeedbackFragment.OnFragmentInteractionListener,
        RecipientInfoFragment.OnFragmentInteractionListener,
        DonationHistoryFragment.OnListFragmentInteractionListener,
        PayloadCheckerFragment.OnFragmentInteractionListener,
        DonationDetailsFragment.OnFragmentInteractionListener,
        DonationDetailsFragment.OnListFragmentInteractionListener
{

    companion object {
        /**
         * Holds the donation last tapped in the list, written by showDonationDetailsFragment, and
         * starts as an empty Donation so it is never null.
         */
        var selectedDropoff: Donation = Donation()
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu_actions)
        var myToolbar = findViewById<Toolbar>(R.id.menu_toolbar)
        setSupportActionBar(myToolbar)
        if (intent.extras != null) {
            if (intent.extras!!.containsKey("fragmentToLaunch")) {
                var fragmentToLaunch = intent.extras!!.getString("fragmentToLaunch")
                // A missing or unknown key matches no branch, so no fragment is added, the frame
                // stays empty and the toolbar keeps its default title. A recreated activity keeps
                // the fragments it restored, so only a first creation adds one.
                when (fragmentToLaunch) {
                    ("feedback") ->{

                        supportActionBar!!.title = "Send Us Feedback"
                        if (savedInstanceState == null) showFeedbackFragment()

                    }
                    ("agency_info") ->{

                        supportActionBar!!.title = "Your Information"
                        if (savedInstanceState == null) showAgencyInfoFragment()
                    }
                    ("payload_check") ->{

                        supportActionBar!!.title = "Payload Info"
                        if (savedInstanceState == null) showPayloadCheckerFragment(false)
                    }
                    ("history") ->{

                        supportActionBar!!.title = "Donation History"
                        if (savedInstanceState == null) showDonationHistoryFragment()
                    }
                }
            }


        }
        // Runs whether or not an extra was given, so the up arrow is always shown.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }



    private fun showFeedbackFragment(){

        var mgr = supportFragmentManager
        var trans = mgr.beginTransaction()
        // The "FEEDBACK" tag is what onBackPressed looks up, so it must match there for the exit
        // warning to appear.
        trans.replace(R.id.content_frame, FeedbackFragment(), "FEEDBACK").commit()
    }

    private fun showDonationHistoryFragment(){

        var mgr = supportFragmentManager
        var trans = mgr.beginTransaction()
        // With no tag and no back stack entry, back from this screen never shows a warning.
        trans.replace(R.id.content_frame, DonationHistoryFragment()).commit()

    }

    private fun showAgencyInfoFragment(){

        var mgr = supportFragmentManager
        var trans = mgr.beginTransaction()
        trans.replace(R.id.content_frame,RecipientInfoFragment(), "INFO").commit()

    }

    // True when opened from a list item, so back returns to that list; false for the first screen,
    // which has nothing before it.
    private fun showPayloadCheckerFragment(shouldAddToBackStack: Boolean){
        if(shouldAddToBackStack){
            var mgr = supportFragmentManager
            var trans = mgr.beginTransaction()
            trans.addToBackStack("payload")
            trans.replace(R.id.content_frame,PayloadCheckerFragment()).commit()

        }else{
            var mgr = supportFragmentManager
            var trans = mgr.beginTransaction()
            trans.replace(R.id.content_frame,PayloadCheckerFragment()).commit()

        }


    }

    private fun showDonationDetailsFragment(item: Donation) {

        selectedDropoff = item
        var mgr = supportFragmentManager
        var trans = mgr.beginTransaction()
        // The "details" back stack entry lets back return to the donation list.
        trans.replace(R.id.content_frame,DonationDetailsFragment()).addToBackStack("details").commit()
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow is sent through onBackPressed so that it gets the same exit warnings as the
        // back key.
        if(item.itemId == android.R.id.home){
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun showExitWarning(text:String){
        alert(text) {
            title = "Attention"
            positiveButton("Stay") {
                // Positive button was clicked
            }
            negativeButton("Leave") {
                finish()
            }
        }.show()
    }

    override fun onBackPressed() {

        var infoFrag = supportFragmentManager.findFragmentByTag("INFO")
        var feedbackFrag = supportFragmentManager.findFragmentByTag("FEEDBACK")

        // Both checks are needed because a tagged fragment can still be held by the manager after
        // another fragment has replaced it.
        if(infoFrag !=null && infoFrag.isVisible){
            showExitWarning("Are you sure you want to exit? Any changed you have made will not be saved until you press 'Save'")
        } else if(feedbackFrag != null && feedbackFrag.isVisible){
            showExitWarning("Are you sure you want to exit? Your feedback will not be saved.")
        } else{
            // This runs only when no warning is shown.
            DialogUtils.getInstance().responseDone()
            super.onBackPressed()
        }

        }




    override fun onFragmentInteraction(uri: Uri) {}

    // Set payloadId before opening the checker; a payload with a null id only logs a message and
    // opens nothing.
    override fun onListFragmentInteraction(item: Payload) {
        println("show payload info")
        if(item.payloadId != null){
           PayloadCheckerFragment.payloadId = item.payloadId!!
            showPayloadCheckerFragment(true)
        }else{
            println("payload is was null")
        }


    }

    override fun onListFragmentInteraction(item: Donation) {

        // A donation with no dropoffId is never opened, so the details screen always gets one that
        // has an id.
        if(item.dropoffId != null){
            showDonationDetailsFragment(item)
        } else{
            println("no tasks")
        }

    }

}
