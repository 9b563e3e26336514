/*
 * Signs a recipient in: sends the typed email and password with this installation's id through
 * CopiaApi.login, keeps the session token through LoginManager and opens MainActivity.
 */
package com.belsavik.recipientAppAndroid.ui.activities

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import android.widget.EditText

import com.belsavik.recipientAppAndroid.API.CopiaApi
import com.belsavik.recipientAppAndroid.API.IApiCallback
import com.belsavik.recipientAppAndroid.Models.UserModel
import com.belsavik.recipientAppAndroid.Models.UserResponseModel
import com.belsavik.recipientAppAndroid.R
import com.belsavik.recipientAppAndroid.Utilities.DialogUtils
import com.belsavik.recipientAppAndroid.Utilities.managers.LoginManager

import org.jetbrains.anko.alert

/**
 * Sign-in starts only from the button tap. The fields are not checked first, so an empty email or
 * password is sent as an empty string.
 */
class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        findViewById<Button>(R.id.sign_in_button).setOnClickListener { login() }
    }

    private fun login() {
        val userModel = UserModel()
        userModel.email = findViewById<EditText>(R.id.email_input).text.toString()
        userModel.password = findViewById<EditText>(R.id.password_input).text.toString()
        // ANDROID_ID from Settings.Secure is sent in the request's UUID field, next to the typed
        // credentials.
        userModel.UUID = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

        // Both callbacks call responseDone before doing anything else, so the wait dialog opened
        // here closes whether the sign-in succeeds or fails.
        DialogUtils.getInstance().showWaitProgressDialog(this, "Signing in...", true)
        CopiaApi.getInstance().login(userModel, object : IApiCallback {

            override fun onSuccess(obj: Any) {
                DialogUtils.getInstance().responseDone()
                // The token is stored before startActivity, so it is already in the preferences
                // file when MainActivity is created. LoginTest checks that the server reports this
                // token as live.
                LoginManager.getInstance().auth = (obj as UserResponseModel).sessionToken
                startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                // finish takes the sign-in screen off the back stack, so Back from MainActivity
                // does not return to it. LoginTest waits on isFinishing for this.
                finish()
            }

            override fun onFail(obj: Any) {
                DialogUtils.getInstance().responseDone()
                // A failed sign-in leaves the stored token as it was. After a wrong password,
                // LoginTest checks that it is still null.
                alert("We could not sign you in, please check your email and password.") {
                    title = "Attention"
                    positiveButton(android.R.string.ok) {}
                }.show()
            }
        })
    }
}
