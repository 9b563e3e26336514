package com.belsavik.recipientAppAndroid.Utilities.managers

import android.content.Context
import android.content.SharedPreferences

import com.belsavik.recipientAppAndroid.ApplicationInstance

/**
 * Keeps the session in the "USER_PREFS_NAME" preferences file, which MainActivity clears on log-out.
 */
class LoginManager private constructor() {

    private val prefs: SharedPreferences
        get() = ApplicationInstance.applicationContext().getSharedPreferences("USER_PREFS_NAME", Context.MODE_PRIVATE)

    /**
     * The session token, sent as the Authorization header of every API call; null when signed out.
     */
    var auth: String?
        get() = prefs.getString(AUTH_KEY, null)
        set(value) = prefs.edit().putString(AUTH_KEY, value).apply()

    val isUserSaved: Boolean
        get() = auth != null

    companion object {
        private const val AUTH_KEY = "auth"
        private var loginManager: LoginManager? = null

        fun getInstance(): LoginManager {
            if (loginManager == null) {
                loginManager = LoginManager()
            }
            return loginManager as LoginManager
        }
    }
}
