/*
 * Holds the recipient's pending donation choice as process-wide mutable state and turns it into a
 * DonationResponse on demand.
 */
package com.belsavik.recipientAppAndroid

import com.belsavik.recipientAppAndroid.Models.DonationResponse

object DataSingleton {
    var wantsDonation : Boolean = false
    var size : String = ""
    var shouldSend : Boolean = false

    /**
     * Copies the current size and wantsDonation into a new response, so both must be set before it
     * is called.
     */
    fun generateResponse() : DonationResponse{
        val response = DonationResponse()
        response.size = size
        response.wantsFood = wantsDonation
        print("generated response. wants: ${response.wantsFood}, size: ${response.size}")
        return response
    }
}
