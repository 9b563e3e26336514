/*
 * Holds an image's id and URL, both null until assigned.
 */
package com.belsavik.recipientAppAndroid.Models

class ImageResponse {

    var id: String? = null

    var url: String? = null

}
