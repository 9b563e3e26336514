/*
 * Holds email, password and UUID strings as a Serializable object whose fields Gson maps by these
 * JSON keys.
 */
package com.belsavik.recipientAppAndroid.Models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class UserModel : Serializable {

    @SerializedName("email")
    var email: String? = null

    @SerializedName("password")
    var password: String? = null

    @SerializedName("UUID")
    var UUID: String? = null

}
