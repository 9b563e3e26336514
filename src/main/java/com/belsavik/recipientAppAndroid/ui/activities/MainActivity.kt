/*
 * Runs the recipient's main screen. It keeps one content frame and swaps the fragment in it
 * between NeedDropoffFragment, DropoffSizeFragment and FinishedFragment when the floating action
 * button is tapped, choosing by flags read from DataSingleton. Submitting a response goes through
 * CopiaApi while DialogUtils shows a progress dialog. On success the frame switches to
 * FinishedFragment and confetti plays. Drawer items mostly open MenuActionsActivity, while help
 * and log-out confirm with alerts here. The prefs field is assigned only in onCreate, so
 * returnToLogin must not run before it.
 */
package com.belsavik.recipientAppAndroid.ui.activities

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.view.GravityCompat
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem

import com.belsavik.recipientAppAndroid.API.CopiaApi
import com.belsavik.recipientAppAndroid.API.IApiCallback
import com.belsavik.recipientAppAndroid.ApplicationInstance
import com.belsavik.recipientAppAndroid.DataSingleton
import com.belsavik.recipientAppAndroid.Models.FCMToken
import com.belsavik.recipientAppAndroid.R
import com.belsavik.recipientAppAndroid.Utilities.DialogUtils
import com.belsavik.recipientAppAndroid.ui.fragments.DropoffSizeFragment
import com.belsavik.recipientAppAndroid.ui.fragments.FeedbackFragment
import com.belsavik.recipientAppAndroid.ui.fragments.FinishedFragment
import com.belsavik.recipientAppAndroid.ui.fragments.NeedDropoffFragment
import com.google.firebase.iid.FirebaseInstanceId

import kotlinx.android.synthetic.main.activity_main.*

import nl.dionsegijn.konfetti.models.Shape
import nl.dionsegijn.konfetti.models.Size

import org.jetbrains.anko.alert

class MainActivity : AppCompatActivity(), NeedDropoffFragment.OnFragmentInteractionListener, FinishedFragment.OnFragmentInteractionListener, DropoffSizeFragment.OnFragmentInteractionListener, NavigationView.OnNavigationItemSelectedListener, FeedbackFragment.OnFragmentInteractionListener {

    /**
     * Stays null until onCreate assigns it, which is why returnToLogin can use the non-null
     * assertion once the activity is created.
     */
    private var prefs: android.content.SharedPreferences? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(menu_toolbar)

        prefs = this.getSharedPreferences(
                "USER_PREFS_NAME", Context.MODE_PRIVATE)

        // Every creation starts on NeedDropoffFragment, including a recreation after rotation. The
        // floating action button can return to this fragment later.
        supportFragmentManager.beginTransaction().replace(R.id.content_frame, NeedDropoffFragment()).commit()
        supportActionBar!!.setDisplayShowTitleEnabled(false)

        floatingActionButton.setOnClickListener { fabAction() }

        setUpNavDrawer()
        nav_view.setNavigationItemSelectedListener(this)

        // Runs on every onCreate, so a recreated activity sends the token again. The token is read
        // once, and no callback is passed, so the outcome of sendFCMToken is not observed here.
        getAndSendFCMToken()
    }

    /**
     * Branches are tested top-down, so shouldSend wins over wantsDonation. Each flag is compared
     * with true, so null counts as unset. For example, shouldSend false, wantsDonation true and an
     * empty size opens DropoffSizeFragment. Once a size is set, the same tap calls sendResponse.
     * wantsDonation false or null also calls sendResponse.
     */
    private fun fabAction() {
        when {
        // Send Dropoff
            DataSingleton.shouldSend == true ->
            {
                supportFragmentManager.beginTransaction().replace(R.id.content_frame, NeedDropoffFragment()).commit()
            }
        // Donation (size selected)
            DataSingleton.wantsDonation == true && DataSingleton.size.isEmpty() != true ->
            {
                sendResponse()
            }
        // Donation (no size selected)
            DataSingleton.wantsDonation == true && DataSingleton.size.isEmpty() == true ->
            {
                supportFragmentManager.beginTransaction().replace(R.id.content_frame, DropoffSizeFragment()).commit()
            }
        // No donation wanted
            else ->
            {
                sendResponse()
            }
        }
    }

    private fun getAndSendFCMToken() {
        val token = FirebaseInstanceId.getInstance().getToken()
        val fcmtoken = FCMToken()
        fcmtoken.token = token
        CopiaApi.getInstance().sendFCMToken(fcmtoken)
    }

    private fun setUpNavDrawer() {
        // Passing the toolbar lets the toggle draw the drawer indicator there. syncState matches
        // that indicator to the drawer's current open or closed state.
        val toggle = ActionBarDrawerToggle(
                this, drawer_layout, menu_toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()
    }

    fun giveMeConfetti() {
        confetti.build()
                .addColors(Color.BLUE, Color.GREEN, Color.MAGENTA, Color.YELLOW)
                .setDirection(0.0, 359.0)
                .setSpeed(1f, 5f)
                .setFadeOutEnabled(true)
                .setTimeToLive(2000L)
                .addShapes(Shape.RECT, Shape.CIRCLE)
                .addSizes(Size(12))
                .setPosition(-50f, confetti.width + 50f, -50f, -50f)
                .stream(200, 2000L)
    }

    /**
     * An open drawer takes the first back press. Otherwise the alert stands between the user and
     * leaving, and only its Leave button calls super.onBackPressed, which finishes the activity.
     */
    override fun onBackPressed() {
        when {
            drawer_layout.isDrawerOpen(GravityCompat.START) -> drawer_layout.closeDrawer(GravityCompat.START)
            else -> {
                alert("You must press the next button to save your response") {
                    title = "Attention"
                    negativeButton("Leave") { super.onBackPressed() }
                    positiveButton("OK") {}
                }.show()
            }
        }
    }

    private fun showLogoutAlert() {
        alert("Are you sure you want to log out?") {
            title = "Log Out"
            negativeButton("Log Out") { logOut() }
            positiveButton("Cancel") {}
        }.show()
    }

    /**
     * Success and failure take the same path. The local session is cleared and LoginActivity shown
     * whatever the server answers.
     */
    fun logOut() {
        startLoading(null)
        CopiaApi.getInstance().logout(object : IApiCallback {

            override fun onSuccess(obj: Any) {
                println("success")
                DialogUtils.getInstance().responseDone()
                returnToLogin()
            }

            override fun onFail(obj: Any) {
                println("fail")
                DialogUtils.getInstance().responseDone()
                returnToLogin()
            }

        })
    }

    private fun helpPressed() {
        alert("Would you like to call Copia HQ? We're here to help!") {
            title = "Need some help?"
            negativeButton(android.R.string.cancel) { }
            positiveButton("Call") { makeCall() }
        }.show()
    }

    /**
     * Both branches ask for CALL_PHONE when it is not granted, using request code 1010. The call
     * intent is started only once the permission is held.
     */
    fun makeCall() {
        // Check for permission
        val result = ContextCompat.checkSelfPermission(this.applicationContext, Manifest.permission.CALL_PHONE)
        if (result == PackageManager.PERMISSION_GRANTED) {
            val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:+15555550100"))
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            if (ActivityCompat.checkSelfPermission(ApplicationInstance.applicationContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CALL_PHONE), 1010)
                return
            }
            startActivity(intent)
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CALL_PHONE), 1010)
        }
    }

    /**
     * Clears every key in the USER_PREFS_NAME file before LoginActivity starts. finish removes
     * this activity, so back cannot return to it.
     */
    fun returnToLogin() {
        DialogUtils.getInstance().responseDone()
        val editor = prefs!!.edit()
        editor.clear().apply()
        startActivity(Intent(this@MainActivity, LoginActivity::class.java))
        finish()
    }

    /**
     * A null message falls back to "Working...". The dialog stays up until a callback calls
     * responseDone.
     */
    private fun startLoading(message: String?) {
        DialogUtils.getInstance().showWaitProgressDialog(this, message ?: "Working...", true)
    }

    /**
     * The extra tells MenuActionsActivity which screen to show. An unmatched item id still starts
     * it, but without the extra.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val intent = Intent(this, MenuActionsActivity::class.java)

        when (item.itemId) {
            R.id.payload_check -> {
                intent.putExtra("fragmentToLaunch", "payload_check")
            }
            R.id.history -> {
                intent.putExtra("fragmentToLaunch", "history")
            }
            R.id.agency_info -> {
                intent.putExtra("fragmentToLaunch", "agency_info")
            }
            R.id.feedback -> {
                intent.putExtra("fragmentToLaunch", "feedback")
            }
            // Help and log-out return early, so they start no activity and leave the drawer open
            // behind their alert.
            R.id.help -> {
                helpPressed()
                return true
            }
            R.id.log_out -> {
                showLogoutAlert()
                return true
            }
        }

        startActivity(intent)
        drawer_layout.closeDrawer(GravityCompat.START)

        return true
    }

    /**
     * Success dismisses the progress dialog, plays the confetti and replaces the current fragment
     * with FinishedFragment.
     */
    private fun sendResponse() {
        startLoading("Submitting your response...")
        CopiaApi.getInstance().sendDonationResponse(object : IApiCallback {

            override fun onSuccess(obj: Any) {
                println("cool")
                giveMeConfetti()
                DialogUtils.getInstance().responseDone()
                supportFragmentManager.beginTransaction().replace(R.id.content_frame, FinishedFragment()).commit()
            }

            // On failure the current fragment stays in place, so tapping the floating action
            // button again retries through fabAction.
            override fun onFail(obj: Any) {
                println("shit")
                DialogUtils.getInstance().responseDone()

                alert("It looks like something went wrong, please try your action again.") {
                    title = "Attention"
                    positiveButton(android.R.string.ok) {}
                }.show()
            }
        })
    }


    /**
     * Implements the fragment listener callback with no action; a fragment interaction changes
     * nothing here.
     */
    override fun onFragmentInteraction(uri: Uri) {

    }
}
