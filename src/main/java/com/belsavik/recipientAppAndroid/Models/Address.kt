/*
 * Gson model for a postal address with optional coordinates; each field maps to the capitalised
 * JSON key in its annotation.
 */
package com.belsavik.recipientAppAndroid.Models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Address {

    @Expose
    @SerializedName("Latitude")
    var latitude: Double? = null

    @Expose
    @SerializedName("Longitude")
    var longitude: Double? = null

    @Expose
    @SerializedName("State")
    var state: String? = ""

    @Expose
    @SerializedName("Country")
    var country: String? = "US"

    @Expose
    @SerializedName("Street")
    var street: String? = ""

    @Expose
    @SerializedName("Street2")
    var street2: String? = ""

    @Expose
    @SerializedName("City")
    var city: String? = ""

    @Expose
    @SerializedName("Postal")
    var postal: String? = ""
}
