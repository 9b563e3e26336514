/*
 * Declares a serializable callback with separate success and failure handlers that take untyped
 * results.
 */
package com.belsavik.recipientAppAndroid.API

import java.io.Serializable

interface IApiCallback : Serializable {

    fun onSuccess(obj: Any)

    fun onFail(obj: Any)
}
