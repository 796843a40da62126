/*
 * Declares the HTTP endpoints that the repositories call, as a Retrofit interface whose paths
 * resolve against the client's base URL. Every method is a suspend function that returns a
 * Retrofit Response, so a non-2xx status does not throw. Callers read isSuccessful and body()
 * themselves.
 */
package de.blinkt.openvpn.remote.service

import de.blinkt.openvpn.remote.request.RequestLogin
import de.blinkt.openvpn.remote.request.RequestRegister
import de.blinkt.openvpn.remote.request.RequestSendFirebaseToken
import de.blinkt.openvpn.remote.response.AdsUnit
import de.blinkt.openvpn.remote.response.EmptyResponse
import de.blinkt.openvpn.remote.response.ResponseForgotPassword
import de.blinkt.openvpn.remote.response.ResponseServers
import de.blinkt.openvpn.remote.response.ResponseUser
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface FreyaApiService {

    @POST("register")
    suspend fun registerUser(@Body request: RequestRegister): Response<ResponseUser>

    @POST("login")
    suspend fun loginUser(@Body request: RequestLogin): Response<ResponseUser>

    @GET("geo-countries")
    suspend fun getServers(): Response<ResponseServers>

    @GET("test-api")
    suspend fun testApi(): Response<EmptyResponse>

    /**
     * Takes a raw RequestBody instead of a typed request, so the caller chooses the encoding.
     * UserRepositoryImpl sends a multipart form here.
     */
    @POST("password/email")
    suspend fun forgotPassword(
        @Body request: RequestBody
    ): Response<ResponseForgotPassword>

    @POST("send-device-token")
    suspend fun sendFirebaseToken(
        @Body request: RequestSendFirebaseToken
    ): Response<EmptyResponse>

    @GET("ads")
    suspend fun getAdsUnit(
    ): Response<AdsUnit>

}
