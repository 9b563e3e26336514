/*
 * Gson model for a recipient's profile: identity, contacts, address, weekly availability, capacity
 * and instruction fields, login fields and an optional error reason. Strings default to empty and
 * flags to false, so a partly filled JSON object still yields usable values; only restrictions,
 * contacts and error start null.
 */
package com.belsavik.recipientAppAndroid.Models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Recipient {

    @Expose
    @SerializedName("error")
    var error: Error? = null

    @Expose
    @SerializedName("Contacts")
    var contacts: List<Contact>? = null

    @Expose
    @SerializedName("RecipientId")
    var recipientId: String? = ""

    @Expose
    @SerializedName("EIN")
    var ein: String? = ""

    @Expose
    @SerializedName("Deleted")
    var deleted: Boolean? = false

    @Expose
    @SerializedName("Agency")
    var agency: String? = ""

    @Expose
    @SerializedName("AddressId")
    var addressId: String? = ""

    @Expose
    @SerializedName("Address")
    var address: Address? = Address()

    @Expose
    @SerializedName("Availability")
    var availability: Availability? = Availability()

    @Expose
    @SerializedName("Name")
    var name: String? = ""

    @Expose
    @SerializedName("Email")
    var email: String? = ""

    @Expose
    @SerializedName("Mobile")
    var mobile: String? = ""

    @Expose
    @SerializedName("Office")
    var office: String? = ""

    @Expose
    @SerializedName("PeopleFed")
    var peopleFed: String? = ""

    @Expose
    @SerializedName("FridgeCap")
    var fridgeCap: String? = ""

    @Expose
    @SerializedName("Instructions")
    var instructions: String? = ""

    @Expose
    @SerializedName("Restrictions")
    var restrictions: Int? = null

    @Expose
    @SerializedName("MobileConfirmed")
    var mobileConfirmed: Boolean? = false

    @Expose
    @SerializedName("EmailHash")
    var emailHash: String? = ""

    @Expose
    @SerializedName("Password")
    var password: String? = ""

    inner class Error {
        @Expose
        @SerializedName("reason")
        var reason: String? = null
    }


}
