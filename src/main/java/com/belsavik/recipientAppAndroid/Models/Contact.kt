/*
 * Gson model for one contact person with name, email and phone, each defaulting to an empty
 * string.
 */
package com.belsavik.recipientAppAndroid.Models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Contact {

    @Expose
    @SerializedName("Name")
    var name: String? = ""

    @Expose
    @SerializedName("Email")
    var email: String? = ""

    @Expose
    @SerializedName("Phone")
    var mobile: String? = ""
}
