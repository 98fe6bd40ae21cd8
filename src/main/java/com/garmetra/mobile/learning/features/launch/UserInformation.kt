/*
 * Holds one user's account details from a server reply, mapped by Gson through the annotated JSON
 * keys.
 */
package com.garmetra.mobile.learning.features.launch

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class UserInformation(
    @SerializedName("login") val login: String,
    @SerializedName("email") val email: String,
    @SerializedName("isLocked") val isLocked: Boolean,
    @SerializedName("name") val name: String,
    @SerializedName("isDeclarationConfirmed") val isDeclarationConfirmed: Boolean,
    @SerializedName("passwordChangeRequired") val passwordChangeRequired: Boolean,
    @SerializedName("hasAvatar") val hasAvatar: Boolean,
    @SerializedName("type") val type: Int,
) {
    /**
     * Prints as JSON, so the email and login appear in full.
     */
    override fun toString(): String {
        return Gson().toJson(this)
    }
}
