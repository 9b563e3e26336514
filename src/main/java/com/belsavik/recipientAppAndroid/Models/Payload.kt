/*
 * Gson model for one payload item holding its category, pickup and user ids, check-in and
 * check-out times, weight in pounds, and integer status and type codes.
 */
package com.belsavik.recipientAppAndroid.Models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Payload {

    @Expose
    @SerializedName("CategoryId")
    var categoryId: String? = null

    @Expose
    @SerializedName("CheckedInAt")
    var checkedInAt: Long? = null

    @Expose
    @SerializedName("CheckedOutAt")
    var checkedOutAt: Long? = null

    @Expose
    @SerializedName("PayloadId")
    var payloadId: String? = null

    @Expose
    @SerializedName("PickupId")
    var pickupId: String? = null

    @Expose
    @SerializedName("Pounds")
    var pounds: Int? = null

    @Expose
    @SerializedName("Status")
    var status: Int? = null

    @Expose
    @SerializedName("Type")
    var type: Int? = null

    @Expose
    @SerializedName("UserId")
    var userId: String? = null

}
