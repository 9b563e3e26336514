package com.belsavik.recipientAppAndroid

object Constants {

    /**
     * The API's and the receipts' addresses. The production addresses are the defaults; a run or
     * a test on this machine points them elsewhere with the system properties recipient.api.url
     * and recipient.receipt.url.
     */
    val API_BASE_URL: String = System.getProperty("recipient.api.url") ?: "https://recipient-api.example"
    val RECEIPT_BASE_URL: String = System.getProperty("recipient.receipt.url") ?: "https://recipient-receipts.example"

    val peopleFedDaily = listOf("1-50", "51-100", "101-250", "251-500", "501-1000", "More than 1000")

    val fridgeCapacity = listOf("No fridge", "Small (under 10 cubic feet)", "Medium (10-20 cubic feet)",
            "Large (20-40 cubic feet)", "Walk-in")

    val states = listOf("AL", "AK", "AZ", "AR", "CA", "CO", "CT", "DE", "DC", "FL", "GA", "HI", "ID", "IL",
            "IN", "IA", "KS", "KY", "LA", "ME", "MD", "MA", "MI", "MN", "MS", "MO", "MT", "NE", "NV", "NH",
            "NJ", "NM", "NY", "NC", "ND", "OH", "OK", "OR", "PA", "RI", "SC", "SD", "TN", "TX", "UT", "VT",
            "VA", "WA", "WV", "WI", "WY")

    /**
     * One label per bit of a day's availability, most significant bit first: an hour each from
     * 6 AM to 10 PM.
     */
    val availabilityOptions = arrayOf<CharSequence>("6 AM - 7 AM", "7 AM - 8 AM", "8 AM - 9 AM",
            "9 AM - 10 AM", "10 AM - 11 AM", "11 AM - 12 PM", "12 PM - 1 PM", "1 PM - 2 PM", "2 PM - 3 PM",
            "3 PM - 4 PM", "4 PM - 5 PM", "5 PM - 6 PM", "6 PM - 7 PM", "7 PM - 8 PM", "8 PM - 9 PM",
            "9 PM - 10 PM")
}
