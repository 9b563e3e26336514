/*
 * Gson model for a donation record holding a deletion flag, creation time, dropoff id and task
 * list, all null until set.
 */
package com.belsavik.recipientAppAndroid.Models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Donation {
    @Expose
    @SerializedName("Deleted")
    var deleted: Boolean? = null

    @Expose
    @SerializedName("CreatedAt")
    var donatedAt: Long? = null

    @Expose
    @SerializedName("DropoffId")
    var dropoffId: String? = null

    @Expose
    @SerializedName("Tasks")
    var tasks: List<Task>? = null
}
