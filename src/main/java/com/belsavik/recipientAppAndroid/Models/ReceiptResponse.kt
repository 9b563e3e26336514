/*
 * Read-only holder for a nullable receipt URL returned by getReceiptURL.
 */
package com.belsavik.recipientAppAndroid.Models

class ReceiptResponse {

    private val receiptURL: String? = null

    fun getReceiptURL(): String? {
        return receiptURL
    }

}
