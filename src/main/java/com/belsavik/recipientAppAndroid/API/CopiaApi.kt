/*
 * Sends the app's server requests (login, logout, push token, donation response, feedback,
 * donation history, payload, recipient, donation details, signature upload, receipt) through one
 * shared object, each one asynchronous. The constructor builds one Gson with a fixed date pattern
 * and one OkHttp-backed Retrofit service, and every method except login and getReceipt first
 * copies LoginManager's current auth value into mBasicAuth and passes it to the service call.
 * Results reach the caller through IApiCallback: onSuccess gets the parsed body when the status
 * equals 200, and onFail gets the error body for other statuses or a message string when the
 * request does not complete. A login must have stored an auth value first: if it is null, the !!
 * throws before anything is sent, the surrounding catch swallows it where there is one, and no
 * callback runs.
 */
package com.belsavik.recipientAppAndroid.API

import com.belsavik.recipientAppAndroid.Constants
import com.belsavik.recipientAppAndroid.DataSingleton
import com.belsavik.recipientAppAndroid.Models.Donation
import com.belsavik.recipientAppAndroid.Models.DonationDetails
import com.belsavik.recipientAppAndroid.Models.DonationResponse
import com.belsavik.recipientAppAndroid.Models.FCMToken
import com.belsavik.recipientAppAndroid.Models.Feedback
import com.belsavik.recipientAppAndroid.Models.Payload
import com.belsavik.recipientAppAndroid.Models.ReceiptResponse
import com.belsavik.recipientAppAndroid.Models.Recipient
import com.belsavik.recipientAppAndroid.Models.UserModel
import com.belsavik.recipientAppAndroid.Models.UserResponseModel
import com.belsavik.recipientAppAndroid.Utilities.managers.LoginManager
import com.google.gson.Gson
import com.google.gson.GsonBuilder

import java.io.File
import java.util.concurrent.TimeUnit

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The private constructor means the only way to get an instance is through the companion, which
 * keeps the Gson and HTTP client shared.
 */
class CopiaApi private constructor() {

    /**
     * Every authenticated method overwrites this from LoginManager right before use, so it only
     * holds whatever auth value was read by the most recent call.
     */
    private var mBasicAuth: String? = null

    /**
     * Gson applies this pattern to Date fields in both directions: when it writes request bodies
     * and when it parses response bodies. Z is a numeric zone offset such as +0000, so a value
     * reads like 2000-01-31T09:05:00+0000.
     */
    private val YYYY_MM_DD_T_HH_MM_SS_Z = "yyyy-MM-dd'T'HH:mm:ssZ"
    /**
     * Success is checked by equality with this value, so any other status, 201 or 204 included,
     * takes the onFail branch.
     */
    private val STATUS_OK = 200
    /**
     * Sent as a header value only by login; the other calls rely on the Gson converter for their
     * bodies.
     */
    private val CONTENT_TYPE = "application/json"
    private val mGson: Gson
    private val mApiService: IWebServices


    /**
     * mGson is assigned before the converter factory below reads it; both vals are set exactly
     * once here.
     */
    init {
        mGson = GsonBuilder().setDateFormat(YYYY_MM_DD_T_HH_MM_SS_Z).create()

        val interceptor = HttpLoggingInterceptor()

        // BASIC level logs only each request line and response status, never headers or bodies,
        // so the auth header, credentials and personal data stay out of the device log.
        interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC)

        // All authenticated calls go through this client: up to 30 seconds to connect and 20
        // seconds per read before the call ends in onFailure.
        val retrofit = Retrofit.Builder()
                .baseUrl(Constants.API_BASE_URL)
                .client(OkHttpClient.Builder().readTimeout(20, TimeUnit.SECONDS).addInterceptor(interceptor).connectTimeout(30, TimeUnit.SECONDS).build())
                .addConverterFactory(GsonConverterFactory.create(mGson))
                .build()

        // Retrofit builds the IWebServices implementation at runtime from that interface's
        // annotations.
        mApiService = retrofit.create(IWebServices::class.java)
    }

    companion object {

        /**
         * Stays null until the first read of instance and then keeps the same object for the life
         * of the process.
         */
        private var copiaApi: CopiaApi? = null

        /**
         * Lazily creates one shared CopiaApi on first access, so every caller uses the same
         * Retrofit client and Gson instance. The null check has no locking. Callers use both
         * CopiaApi.instance and CopiaApi.getInstance().
         */
        val instance: CopiaApi
            @JvmName("instance")
            get() {
                if (copiaApi == null) {
                    copiaApi = CopiaApi()
                }
                return copiaApi as CopiaApi
            }

        /**
         * Returns the same object as instance. The JvmName on the getter gives it a different JVM
         * name from this function's, so the two do not clash.
         */
        fun getInstance(): CopiaApi = instance
    }
    /**
     * Sends no stored auth value, only the content-type header and the user model as body. On 200
     * the parsed UserResponseModel goes to onSuccess. This method has no try block, so anything
     * thrown here reaches the caller.
     */
    fun login(userModel: UserModel, iApiCallback: IApiCallback) {
        println(userModel.email)
        mApiService.loginWithCopia(CONTENT_TYPE, userModel).enqueue(object : Callback<UserResponseModel> {

            override fun onResponse(call: Call<UserResponseModel>, response: Response<UserResponseModel>) {

                println(response.code())
                if (response.code() != STATUS_OK) {
                    // For a 401, for example, onFail receives the raw ResponseBody, while
                    // transport failures pass a String. Implementations of onFail must therefore
                    // handle both kinds of argument.
                    iApiCallback.onFail(response.errorBody()!!)
                    return
                }

                iApiCallback.onSuccess(response.body()!!)
            }

            override fun onFailure(call: Call<UserResponseModel>, t: Throwable) {
                call.isCanceled
                // Falls back to an empty string when the Throwable carries no message.
                iApiCallback.onFail(t.message ?: "")
            }

        })
    }

    /**
     * Unlike the methods below, this one has no try block, so a null auth value from LoginManager
     * throws a NullPointerException straight to the caller of logout.
     */
    fun logout(iApiCallback: IApiCallback) {
        mBasicAuth = LoginManager.getInstance().auth
        println("Copia API logout called")
        mApiService.logout(mBasicAuth!!).enqueue(object : Callback<UserResponseModel> {

            override fun onResponse(call: Call<UserResponseModel>, response: Response<UserResponseModel>) {
                println("on response: " + response.code())
                if (response.code() == STATUS_OK) {
                    iApiCallback.onSuccess(response.body()!!)
                } else {
                    iApiCallback.onFail(response.errorBody()!!)
                }

            }

            override fun onFailure(call: Call<UserResponseModel>, t: Throwable) {
                call.isCanceled
                iApiCallback.onFail(t.message ?: "")
            }

        })
    }

    /**
     * Sends the token and ignores the result, since no callback is given. A null auth value is
     * caught and dropped, so the token is simply not sent.
     */
    fun sendFCMToken(fcmToken: FCMToken) {
        try {
            mBasicAuth = LoginManager.getInstance().auth
            mApiService.sendFCMToken(mBasicAuth!!, fcmToken).enqueue(object : Callback<FCMToken> {
                override fun onResponse(call: Call<FCMToken>, response: Response<FCMToken>) {
                    println("successfully send FCM token. Token: " + fcmToken)
                    if (call.isCanceled) {
                        return
                    }
                }

                override fun onFailure(call: Call<FCMToken>, t: Throwable) {
                    if (call.isCanceled) {
                        return
                    }
                }
            })
        }
        catch (e : NullPointerException) {

        }
    }

    /**
     * The request body is whatever DataSingleton.generateResponse() returns when this runs, so
     * that singleton must already hold the data the response is built from.
     */
    fun sendDonationResponse(iApiCallback: IApiCallback) {
        try {
            mBasicAuth = LoginManager.getInstance().auth
            println("Response: "+ DataSingleton.generateResponse())
            mApiService.sendResponse(mBasicAuth!!, DataSingleton.generateResponse()).enqueue(object : Callback<DonationResponse> {

                override fun onResponse(call: Call<DonationResponse>, response: Response<DonationResponse>) {
                    println(response.code())
                    if (response.code() == 400) {
                        println(response.body())
                    }
                    if (response.code() == STATUS_OK) {
                        iApiCallback.onSuccess(response.body()!!)
                    } else {
                        iApiCallback.onFail(response.errorBody()!!)
                    }

                }

                override fun onFailure(call: Call<DonationResponse>, t: Throwable) {
                    println(t.localizedMessage)
                    // A call cancelled by the caller ends silently. Any other transport failure is
                    // reported to onFail with an empty string.
                    if (call.isCanceled) {
                        return
                    }
                    iApiCallback.onFail("")
                }

            })
        }
        catch (e : NullPointerException) {

        }

    }

    /**
     * The server's reply is parsed back into a Feedback object, and on 200 that object is passed
     * to onSuccess.
     */
    fun sendFeedback(feedback: Feedback, iApiCallback: IApiCallback) {

        try {
            print(feedback)
            mBasicAuth = LoginManager.getInstance().auth
            mApiService.sendFeedback(mBasicAuth!!, feedback).enqueue(object : Callback<Feedback> {

                override fun onResponse(call: Call<Feedback>, response: Response<Feedback>) {
                    println(response.code())
                    if (response.code() == STATUS_OK) {
                        iApiCallback.onSuccess(response.body()!!)
                    } else {
                        iApiCallback.onFail(response.errorBody()!!)
                    }
                }

                override fun onFailure(call: Call<Feedback>, t: Throwable) {
                    println(t.localizedMessage)
                    if (call.isCanceled) {
                        return
                    }
                    iApiCallback.onFail("")
                }

            })

        }
        catch (e : NullPointerException) {

        }

    }

    /**
     * This catch covers any Exception, not just NullPointerException. Anything thrown while
     * setting up the call is printed instead of being reported, so the callback is not invoked.
     */
    fun getDonationHistory(iApiCallback: IApiCallback) {

        try {
            println("getDonationHistory")
            mBasicAuth = LoginManager.getInstance().auth
            // Gson builds a list of Donation objects, which onSuccess receives.
            mApiService.getDonationHistory(mBasicAuth!!).enqueue(object : Callback<List<Donation>> {

                override fun onResponse(call: Call<List<Donation>>, response: Response<List<Donation>>) {
                    println("getDonationHistory, onResponse")
                    println(response.code())
                    println(response.body())

                    if (response.code() == STATUS_OK) {
                        iApiCallback.onSuccess(response.body()!!)
                    } else {
                        iApiCallback.onFail(response.errorBody()!!)
                    }
                }

                // As in the other methods here, a transport failure reaches the caller through
                // onFail, with an empty message.
                override fun onFailure(call: Call<List<Donation>>, t: Throwable) {
                    println("getDonationHistory, onFailure")
                    println(t.localizedMessage)
                    call.isCanceled
                    iApiCallback.onFail("")
                }

            })

        } catch (e:Exception) {
            println("getDonationHistory failed!!")
            println(e)
        }

    }


    /**
     * payloadId is handed unchanged to the service method, which places it in the request. On 200,
     * onSuccess gets the parsed Payload.
     */
    fun getPayloadInfo(payloadId: String, iApiCallback: IApiCallback) {

        try {
            mBasicAuth = LoginManager.getInstance().auth
            mApiService.getPayloadInfo(mBasicAuth!!, payloadId).enqueue(object : Callback<Payload> {

                override fun onResponse(call: Call<Payload>, response: Response<Payload>) {

                    println(response.code())

                    if (response.code() == STATUS_OK) {
                        iApiCallback.onSuccess(response.body()!!)
                    } else {
                        iApiCallback.onFail(response.errorBody()!!)
                    }
                }

                override fun onFailure(call: Call<Payload>, t: Throwable) {
                    println(t.localizedMessage)
                    if (call.isCanceled) {
                        return
                    }
                    iApiCallback.onFail("")
                }

            })

        } catch (e:Exception) {
            println(e.localizedMessage)
        }

    }

    /**
     * Reads the logged-in recipient's record. On 200 the parsed Recipient goes to onSuccess; on
     * other statuses onFail gets the error body.
     */
    fun getRecipient (iApiCallback: IApiCallback) {
        try {
            mBasicAuth = LoginManager.getInstance().auth
            mApiService.getRecipientInfo(mBasicAuth!!).enqueue(object : Callback<Recipient> {

                override fun onResponse(call: Call<Recipient>, response: Response<Recipient>) {

                    println(response.code())

                    if (response.code() == STATUS_OK) {
                        iApiCallback.onSuccess(response.body()!!)
                    } else {
                        iApiCallback.onFail(response.errorBody()!!)
                    }
                }

                override fun onFailure(call: Call<Recipient>, t: Throwable) {
                    println(t.localizedMessage)
                    if (call.isCanceled) {
                        return
                    }
                    iApiCallback.onFail("")
                }

            })

        } catch (e:Exception) {
            println(e.localizedMessage)
        }

    }

    /**
     * Sends the edited Recipient as the request body. On 200, onSuccess gets the Recipient the
     * server returns, not the object that was passed in.
     */
    fun updateRecipient(recipient: Recipient, iApiCallback: IApiCallback) {
        try {
            mBasicAuth = LoginManager.getInstance().auth
            mApiService.updateRecipient(mBasicAuth!!, recipient).enqueue(object : Callback<Recipient> {

                override fun onResponse(call: Call<Recipient>, response: Response<Recipient>) {

                    println(response.code())

                    if (response.code() == STATUS_OK) {
                        iApiCallback.onSuccess(response.body()!!)
                    } else {
                        iApiCallback.onFail(response.errorBody()!!)
                    }
                }

                override fun onFailure(call: Call<Recipient>, t: Throwable) {
                    println(t.localizedMessage)
                    if (call.isCanceled) {
                        return
                    }
                    iApiCallback.onFail("")
                }

            })

        } catch (e:Exception) {
            println(e.localizedMessage)
        }
    }

    /**
     * Looks up one donation by dropoffId. Errors while setting up the call are printed and the
     * callback is not invoked.
     */
    fun getDonationDetails(dropoffId: String, iApiCallback: IApiCallback) {

        try {

            mBasicAuth = LoginManager.getInstance().auth
            mApiService.getDonationDetails(mBasicAuth!!, dropoffId).enqueue(object : Callback<DonationDetails> {

                override fun onResponse(call: Call<DonationDetails>, response: Response<DonationDetails>) {

                    println(response.code())

                    if (response.code() == STATUS_OK) {
                        iApiCallback.onSuccess(response.body()!!)
                    } else {
                        iApiCallback.onFail(response.errorBody()!!)
                    }
                }

                override fun onFailure(call: Call<DonationDetails>, t: Throwable) {
                    println(t.localizedMessage)
                    if (call.isCanceled) {
                        return
                    }
                    iApiCallback.onFail("")
                }

            })

        } catch (e:Exception) {
            println(e.localizedMessage)
        }

    }

    /**
     * Uploads the file as a multipart PNG tied to taskId. The reply is passed through as a raw
     * ResponseBody with no Gson parsing.
     */
    fun uploadSignature(file: File, taskId: String, iApiCallback: IApiCallback) {
        try {
            // OkHttp reads the file's bytes when it writes the request, not here, so the file must
            // still exist until the upload finishes.
            val requestFile = RequestBody.create(MediaType.parse("image/png"), file)
            // The form field is named "file" and carries the local file's name as its filename. A
            // file saved as sig.png, for instance, is sent with filename sig.png.
            val body = MultipartBody.Part.createFormData("file", file.name, requestFile)


            mBasicAuth = LoginManager.getInstance().auth
            mApiService.uploadTaskFilePng(mBasicAuth!!, taskId, body).enqueue(object : Callback<ResponseBody> {

                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {

                    println(response.code())

                    if (response.code() == STATUS_OK) {
                        iApiCallback.onSuccess(response.body()!!)
                    } else {
                        iApiCallback.onFail(response.errorBody()!!)
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    println(t.localizedMessage)
                    if (call.isCanceled) {
                        return
                    }
                    iApiCallback.onFail("")
                }
            })
        }catch (e : Exception) {
            print("failure")
            println(e.localizedMessage)
        }

    }

    /**
     * Builds a separate Retrofit and OkHttp client on every call, against RECEIPT_BASE_URL instead
     * of the main base URL. It reuses the shared Gson and its date pattern. No auth value is sent;
     * only taskId and pounds go to getReceipt.
     */
    fun getReceipt (taskId: String, pounds: String, iApiCallback: IApiCallback) {

        try {
            // Uses the same BASIC logging level as the shared client, so only request lines and
            // response codes are logged.
            val interceptor = HttpLoggingInterceptor()
                    .setLevel(HttpLoggingInterceptor.Level.BASIC)

            Retrofit.Builder()
                    .baseUrl(Constants.RECEIPT_BASE_URL)
                    .client(OkHttpClient.Builder().readTimeout(20, TimeUnit.SECONDS).addInterceptor(interceptor).connectTimeout(30, TimeUnit.SECONDS).build())
                    .addConverterFactory(GsonConverterFactory.create(mGson))
                    .build()
                    .create(IWebServices::class.java)
                    .getReceipt(taskId, pounds).enqueue(object : Callback<ReceiptResponse> {

                        override fun onResponse(call: Call<ReceiptResponse>, response: Response<ReceiptResponse>) {

                            println(response.code())

                            if (response.code() == STATUS_OK) {
                                iApiCallback.onSuccess(response.body()!!)
                            } else {
                                iApiCallback.onFail(response.errorBody()!!)
                            }
                        }

                        // Unlike the other methods, this one does not check for cancellation, so a
                        // cancelled receipt call also reaches onFail with an empty string.
                        override fun onFailure(call: Call<ReceiptResponse>, t: Throwable) {
                            iApiCallback.onFail("")
                        }

                    })

        } catch (e:NullPointerException) {

        }


    }

}
