/*
 * Reacts to Firebase instance ID token refreshes by reading the new token, wrapping it in an
 * FCMToken and handing it to the shared CopiaApi instance to send to the server.
 */
package com.belsavik.recipientAppAndroid.Firebase

import android.util.Log

import com.belsavik.recipientAppAndroid.API.CopiaApi
import com.belsavik.recipientAppAndroid.Models.FCMToken
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService

class FirebaseIDService : FirebaseInstanceIdService() {

    override fun onTokenRefresh() {
        // Get updated InstanceID token.
        val refreshedToken = FirebaseInstanceId.getInstance().token!!
        Log.e(TAG, "Refreshed token received")

        sendRegistrationToServer(refreshedToken)
    }

    private fun sendRegistrationToServer(token: String) {
        val fcmToken = FCMToken().apply {
            this.token = token
        }
        CopiaApi.getInstance().sendFCMToken(fcmToken)
    }
    companion object {

        private val TAG = "FirebaseIDService"
    }
}
