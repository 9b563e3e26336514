package com.belsavik.recipientAppAndroid.Models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Task {
    @Expose
    @SerializedName("TaskId")
    var taskId: String? = null

    /**
     * The URL of the signature image, null or empty while nobody has signed.
     */
    @Expose
    @SerializedName("Signature")
    var signature: String? = null
}
