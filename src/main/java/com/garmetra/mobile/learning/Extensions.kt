/*
 * Helpers that adapt Retrofit's callback into a single Result-taking lambda, read a tablet flag
 * from resources, and turn a count of seconds held in a string into readable text such as hours,
 * minutes and seconds.
 */
package com.garmetra.mobile.learning

import android.content.Context
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

fun <T> Call<T>.enqueue(result: (Result<T>) -> Unit) {
    this.enqueue(object : Callback<T> {
        override fun onFailure(call: Call<T>, error: Throwable) {
            result(Result.Failure(call, error))
        }

        override fun onResponse(call: Call<T>, response: Response<T>) {
            result(Result.Success(call, response))
        }
    })
}

/**
 * Reads the boolean resource R.bool.isTablet, so the answer comes from whichever resource
 * qualifier matches the device.
 */
fun Context.isTablet(): Boolean {
    return resources.getBoolean(R.bool.isTablet)
}

/**
 * The string must parse as an Int or toInt throws; for example "3725" gives 1 h, 2 min, 5 s and
 * becomes "1 h 02 m 05 s", while "45" gives "45 s".
 */
fun String.toTime(): String {
    val totalSeconds = this.toInt()
    val hours = totalSeconds / 3600
    val minutes = (totalSeconds % 3600) / 60
    val seconds = totalSeconds % 60
    val hh = if (hours > 0) "$hours h" else ""
    // Minutes get a leading zero only after an hour part, and lose their "m" unit when hours are
    // present and seconds are zero.
    val mm = "${if (minutes < 10 && minutes > 0 && hours > 0) "0" else ""}${if (minutes > 0) (if (hours > 0 && seconds == 0 ) "$minutes" else "$minutes m") else ""}"
    // Zero seconds are dropped once a larger unit is shown, but a zero total still prints "0 s".
    val ss = if (seconds == 0 && (hours > 0 || minutes > 0)) "" else "${if (seconds < 10 && (hours > 0 || minutes > 0)) "0" else ""}$seconds s"
    return "$hh${if (hours > 0) " " else ""}$mm${if (minutes > 0) " " else ""}$ss"
}
