/*
 * Declares the Retrofit service for the recipient backend. Each method returns an unexecuted Call,
 * so nothing is sent until the caller executes or enqueues it. Login posts a UserModel and gets a
 * UserResponseModel back. Every other call except getReceipt carries the session credential in the
 * Authorization header, passed as a raw string the caller must build.
 */
package com.belsavik.recipientAppAndroid.API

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

import okhttp3.MultipartBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface IWebServices {


    /**
     * The caller supplies the Content-Type value itself, and the UserModel body is converted by
     * whatever converter the Retrofit instance is built with.
     */
    @POST("/sessions/authenticate")
    fun loginWithCopia(@Header("Content-Type") content_type:String, @Body parameters: UserModel): Call<UserResponseModel>

    @POST("/sessions/deauthenticate")
    fun logout(@Header("Authorization") authorization:String): Call<UserResponseModel>


    @GET("/info")
    fun getRecipientInfo(@Header("Authorization") authorization:String): Call<Recipient>

    @PUT("/info")
    fun updateRecipient(@Header("Authorization") authorization:String, @Body recipient: Recipient): Call<Recipient>

    @GET("/history")
    fun getDonationHistory(@Header("Authorization") authorization:String): Call<List<Donation>>

    /**
     * Retrofit substitutes dropoffId into the path and URL-encodes it.
     */
    @GET("/dropoff/{dropoffId}")
    fun getDonationDetails(@Header("Authorization") authorization:String,@Path("dropoffId") dropoffId:String): Call<DonationDetails>

    @POST("/response")
    fun sendResponse(@Header("Authorization") authorization:String, @Body response: DonationResponse): Call<DonationResponse>

    @POST("/feedback")
    fun sendFeedback(@Header("Authorization") authorization:String, @Body feedback: Feedback): Call<Feedback>

    @POST("/fcmtoken")
    fun sendFCMToken(@Header("Authorization") authorization: String, @Body fcmToken: FCMToken): Call<FCMToken>

    /**
     * Sent as a multipart body; the photo part must already carry its own name, filename and media
     * type.
     */
    @Multipart
    @POST("signature/{taskId}/png")
    fun uploadTaskFilePng(@Header("Authorization") authHeader: String,
                        @Path("taskId") taskId: String,
                        @Part photo: MultipartBody.Part): Call<ResponseBody>

    @GET("/payloads/{payloadId}")
    fun getPayloadInfo(@Header("Authorization") authorization:String, @Path("payloadId") payloadId:String): Call<Payload>

    /**
     * Needs no Authorization header; pounds is appended as a query parameter, for example
     * pounds=12.
     */
    @GET("/receipt/{taskId}?")
    fun getReceipt(@Path("taskId") taskId:String, @Query("pounds") pounds: String): Call<ReceiptResponse>

}
