/*
 * Retrofit interface for the learning backend, where every method takes its target URL at call
 * time through @Url rather than a fixed path. Each call is returned unexecuted, so callers run it
 * themselves, for example with the enqueue extension that wraps the outcome in Result. Most
 * requests send the session token in the Ocean-SessionToken header, while login, system
 * information and maintenance go without one.
 */
package com.garmetra.mobile.learning

import com.garmetra.mobile.learning.features.main.LoginResponse
import com.garmetra.mobile.learning.features.main.Maintenance
import com.garmetra.mobile.learning.features.main.Privacy
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Url

/**
 * For HTTP requests.
 */
interface LearningApi {

    /**
     * Posts a JSON body built by the caller and returns the raw response, so success is judged
     * from the status alone.
     */
    @Headers("Content-Type: application/json")
    @POST
    fun privacyConfirmation(@Url url: String, @Body dataRetention: RequestBody, @Header("Ocean-SessionToken") token: String): Call<ResponseBody>

    @Headers("Content-Type: application/json")
    @GET
    fun fetchPrivacy(@Url url: String, @Header("Ocean-SessionToken") token: String): Call<Privacy>

    /**
     * Returns the raw body, which the caller must read and close itself.
     */
    @Headers("Content-Type: application/json")
    @GET
    fun scormPlayer(@Url url: String, @Header("Ocean-SessionToken") token: String): Call<ResponseBody>

    /**
     * Needs no session token, so it can run before login.
     */
    @Headers("Content-Type: application/json")
    @GET
    fun systemInformation(@Url url: String): Call<ResponseBody>

    @Headers("Content-Type: application/json")
    @GET
    fun userInformation(@Url url: String, @Header("Ocean-SessionToken") token: String): Call<ResponseBody>

    @Headers("Content-Type: application/json")
    @GET
    fun configuration(@Url url: String, @Header("Ocean-SessionToken") token: String): Call<ResponseBody>

    @Headers("Content-Type: application/json")
    @GET
    fun getBookmark(@Url url: String, @Header("Ocean-SessionToken") token: String): Call<ResponseBody>

    /**
     * Sends credentials in a caller-built JSON body and maps the reply into LoginResponse, which
     * is the source of the session token the other calls need.
     */
    @Headers("Content-Type: application/json")
    @POST
    fun loginAsync(@Url url: String, @Body credentials: RequestBody): Call<LoginResponse>

    /**
     * Needs no token, so maintenance state can be fetched before login.
     */
    @Headers("Content-Type: application/json")
    @GET
    fun fetchMaintenance(@Url url: String): Call<Maintenance>

}
