/*
 * Holds a single feedback text, starting as an empty string.
 */
package com.belsavik.recipientAppAndroid.Models

class Feedback {

    var feedback = ""
}
