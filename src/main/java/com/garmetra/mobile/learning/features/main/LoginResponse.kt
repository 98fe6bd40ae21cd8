/*
 * Gson model of a login reply: the session token plus a Boolean read from key Description.
 */
package com.garmetra.mobile.learning.features.main

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    @SerializedName("sessionToken") val sessionToken: String,
    @SerializedName("Description") val description: Boolean
)
