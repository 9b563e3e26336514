/*
 * Startup screen that shows the splash image and immediately routes to the main screen when a user
 * is saved, or to login otherwise.
 */
package com.belsavik.recipientAppAndroid.ui.activities

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.ImageView

import com.belsavik.recipientAppAndroid.R
import com.belsavik.recipientAppAndroid.Utilities.managers.LoginManager

class SplashActivity: AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        findViewById<ImageView>(R.id.splash).setImageResource(R.drawable.splash)
        checkAutoLogin()
    }

    /**
     * Both branches finish this activity, so Back from the next screen does not return here.
     */
    private fun checkAutoLogin() {
        if(LoginManager.getInstance().isUserSaved) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        } else {
            launchLoginActivity()
        }
    }

    private fun launchLoginActivity() {
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }
}
