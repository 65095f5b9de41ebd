/*
 * Declares the Retrofit calls for a pairing session: create one, poll its status by session id,
 * and consume it by id.
 */
package com.example.mytvapplication

import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface PairingApi {
    @POST("create_session.php")
    suspend fun createSession(): SessionResponse

    @GET("session_status.php")
    suspend fun sessionStatus(@Query("sessionId") sessionId: String): StatusResponse

    @FormUrlEncoded
    @POST("session_consume.php")
    suspend fun consumeSession(@Field("sessionId") sessionId: String): Response<Void>
}
