/*
 * Gson model for a donation's details, adding payload entries to the dropoff id, donation time and
 * tasks.
 */
package com.belsavik.recipientAppAndroid.Models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class DonationDetails {
    @Expose
    @SerializedName("DonatedAt")
    var donatedAt: Int? = null

    @Expose
    @SerializedName("DropoffId")
    var donationId: String? = null

    @Expose
    @SerializedName("Payloads")
    var payloads: List<Payload>? = null

    @Expose
    @SerializedName("Tasks")
    var tasks: List<Task>? = null
}
