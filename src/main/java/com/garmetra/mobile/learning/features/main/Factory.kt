/*
 * Builds one Retrofit LearningApi, oceanApi, on a shared OkHttpClient that logs traffic and keeps
 * a cookie session in Prefs. Set-Cookie values from responses are stored in Prefs.cookies. They
 * are then sent back as Cookie headers on every later request. Gson is lenient and maps fields to
 * lower_case_with_underscores unless @SerializedName overrides the name.
 */
package com.garmetra.mobile.learning.features.main

import android.util.Log

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.garmetra.mobile.learning.LearningApi
import com.garmetra.mobile.learning.Prefs

import java.util.HashSet

import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object Factory {
    /**
     * Copies the request URL through HttpUrl.Builder without adding anything, then proceeds with
     * the rebuilt request.
     */
    private val authInterceptor: Interceptor = object : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request: Request = chain.request()
            val builder: HttpUrl.Builder = request.url.newBuilder()
            val newRequest: Request = chain.request().newBuilder()
                .url(builder.build())
                .build()
            return chain.proceed(newRequest)
        }

    }

    private val interceptor = HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY)
    var gson: Gson = GsonBuilder()
        .setLenient()
        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        .create()

    /**
     * Application interceptors run in the order added. On the way back the response passes
     * ReceivedCookiesInterceptor first, because it sits closest to the network.
     */
    private val client = OkHttpClient()
        .newBuilder()
        .addInterceptor(authInterceptor)
        .addInterceptor(interceptor)
        .addInterceptor(AddCookiesInterceptor())
        .addInterceptor(ReceivedCookiesInterceptor())
        .build()

    /**
     * Prefs.baseUrl is read only when this runs, and that happens once, when oceanApi is
     * initialised. A later change to the base URL does not reach oceanApi.
     */
    private fun retrofit() = Retrofit.Builder()
        .client(client)
        .baseUrl(Prefs.baseUrl)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build()

    val oceanApi: LearningApi = retrofit().create(LearningApi::class.java)

    class AddCookiesInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val builder = chain.request().newBuilder()
            for (cookie in Prefs.cookies) {
                builder.addHeader("Cookie", cookie)
                Log.v("OkHttp", "Adding Header: Cookie") // This is done so I know which headers are being added; this interceptor is used after the normal logging of OkHttp
            }
            return chain.proceed(builder.build())
        }
    }

    class ReceivedCookiesInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val response = chain.proceed(chain.request())

            // The stored set is replaced only when this response carries at least one Set-Cookie
            // header. A response that sets one cookie therefore drops any previously stored ones,
            // while a response with none leaves them unchanged. Repeated header values collapse in
            // the HashSet.
            if (response.headers("Set-Cookie").isNotEmpty()) {
                val cookies: MutableSet<String> = HashSet()

                for (header in response.headers("Set-Cookie")) {
                    cookies.add(header)
                }

                Prefs.cookies = cookies
            }

            return response
        }
    }

}
