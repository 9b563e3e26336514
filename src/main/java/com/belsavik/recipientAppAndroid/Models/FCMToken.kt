/*
 * Request body holding a push token under the JSON key token.
 */
package com.belsavik.recipientAppAndroid.Models

import com.google.gson.annotations.SerializedName

class FCMToken {
    @SerializedName("token")
    var token: String? = null
        set(token) {
            field = token
        }
}
