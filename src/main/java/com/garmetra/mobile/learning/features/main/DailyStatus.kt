/*
 * Carries the server's per-day account and feature flags. Gson reads them using the exact
 * PascalCase keys from @SerializedName, which take precedence over the lower_case_with_underscores
 * policy set in Factory. toJson writes the same fields back under identical keys, so its string
 * can go through Gson again to rebuild an equal DailyStatus.
 */
package com.garmetra.mobile.learning.features.main

import com.google.gson.annotations.SerializedName

import org.json.JSONException
import org.json.JSONObject

data class DailyStatus(
    @SerializedName("IsUserActive") val IsUserActive: Boolean,
    @SerializedName("PrivacyPolicyEnabled") val PrivacyPolicyEnabled: Boolean,
    @SerializedName("PrivacyPolicyVersion") val PrivacyPolicyVersion: Int,
    @SerializedName("RequirePasswordChange") val RequirePasswordChange: Boolean,
    @SerializedName("CompetenceManagerEnabled") val CompetenceManagerEnabled: Boolean,
    @SerializedName("ServerDateTimeInUTC") val ServerDateTimeInUTC: String,
    @SerializedName("ReadyToBeAssessedEnabled") val ReadyToBeAssessedEnabled: Boolean,
    @SerializedName("GameModuleEnabled") val GameModuleEnabled: Boolean,
    @SerializedName("OfflineElearningEnabled") val OfflineElearningEnabled: Boolean,
    @SerializedName("MaxElearningDownloads") val MaxElearningDownloads: Int
) {
    /**
     * Builds an org.json object field by field rather than through Gson, then returns it as a
     * compact string. Every value is a Boolean, an Int or a String.
     */
    @Throws(JSONException::class)
    fun toJson() = JSONObject().apply {
        put("IsUserActive", IsUserActive)
        put("PrivacyPolicyEnabled", PrivacyPolicyEnabled)
        put("PrivacyPolicyVersion", PrivacyPolicyVersion)
        put("RequirePasswordChange", RequirePasswordChange)
        put("CompetenceManagerEnabled", CompetenceManagerEnabled)
        put("ServerDateTimeInUTC", ServerDateTimeInUTC)
        put("ReadyToBeAssessedEnabled", ReadyToBeAssessedEnabled)
        put("GameModuleEnabled", GameModuleEnabled)
        put("OfflineElearningEnabled", OfflineElearningEnabled)
        put("MaxElearningDownloads", MaxElearningDownloads)
    }.toString()
}
