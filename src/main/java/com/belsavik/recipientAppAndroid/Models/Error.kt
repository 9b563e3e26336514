/*
 * Gson model for an error reply whose error key holds an object with a reason and an internal
 * string, both nullable.
 */
package com.belsavik.recipientAppAndroid.Models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Error {

    @Expose
    @SerializedName("error")
    var error: Details? = null

    inner class Details {
        @Expose
        @SerializedName("reason")
        var reason: String? = null

        @Expose
        @SerializedName("internal")
        var `internal`: String? = null
    }
}
