/*
 * Receives a JSON reply through Gson: "token" fills sessionToken and "success" fills isSuccess,
 * which stays false when absent.
 */
package com.belsavik.recipientAppAndroid.Models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class UserResponseModel {

    @SerializedName("token")
    @Expose
    var sessionToken: String? = null

    @SerializedName("success")
    @Expose
    var isSuccess: Boolean = false

}
