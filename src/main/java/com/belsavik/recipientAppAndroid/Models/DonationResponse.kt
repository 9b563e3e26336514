/*
 * Gson model for a donation reply carrying a food flag, a size string and an optional error
 * reason.
 */
package com.belsavik.recipientAppAndroid.Models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class DonationResponse {

    @SerializedName("wantsFood")
    var wantsFood = false

    @SerializedName("size")
    var size = ""

    @SerializedName("error")
    var error: Error? = null

    inner class Error {
        @Expose
        @SerializedName("reason")
        var reason: String? = null
    }
}
