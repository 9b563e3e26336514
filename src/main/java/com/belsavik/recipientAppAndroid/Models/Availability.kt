/*
 * Gson model holding one nullable integer per weekday, keyed by the capitalised day name; a day
 * missing from the JSON stays null.
 */
package com.belsavik.recipientAppAndroid.Models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Availability {
    @Expose
    @SerializedName("Friday")
    var friday: Int? = null

    @Expose
    @SerializedName("Monday")
    var monday: Int? = null

    @Expose
    @SerializedName("Saturday")
    var saturday: Int? = null

    @Expose
    @SerializedName("Sunday")
    var sunday: Int? = null

    @Expose
    @SerializedName("Thursday")
    var thursday: Int? = null

    @Expose
    @SerializedName("Tuesday")
    var tuesday: Int? = null

    @Expose
    @SerializedName("Wednesday")
    var wednesday: Int? = null
}
