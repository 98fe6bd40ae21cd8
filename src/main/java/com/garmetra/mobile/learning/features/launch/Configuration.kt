/*
 * Gson-mapped shapes for launch configuration JSON: Configuration carries a notice alias, a
 * permissions list and a nested date/time format, while General carries feature flags and a
 * session idle limit. Each property is bound to its JSON key by @SerializedName.
 */
package com.garmetra.mobile.learning.features.launch

import com.google.gson.annotations.SerializedName

/**
 * Gson fills these properties by reflection, so a key missing from the JSON can leave a non-null
 * property null, and permissions elements arrive as Gson's generic values such as maps, strings or
 * doubles.
 */
data class Configuration(
    @SerializedName("companyNoticeAlias")
    val companyNoticeAlias: String,

    @SerializedName("permissions")
    val permissions: List<Any>,

    @SerializedName("customerDateTimeFormat")
    val customerDateTimeFormat: DateTimeFormat

) {
    data class DateTimeFormat(
        @SerializedName("dateSeparator")
        val dateSeparator: String,

        @SerializedName("fullDateTimePattern")
        val fullDateTimePattern: String,

        @SerializedName("longDatePattern")
        val longDatePattern: String,


        @SerializedName("longTimePattern")
        val longTimePattern: String,

        @SerializedName("monthDayPattern")
        val monthDayPattern: String,

        @SerializedName("shortDatePattern")
        val shortDatePattern: String,

        @SerializedName("shortTimePattern")
        val shortTimePattern: String,

        @SerializedName("timeSeparator")
        val timeSeparator: String
    )

    /**
     * General is nested here, but no Configuration property holds it.
     */
    data class General(
        @SerializedName("introductionWasSeen")
        val introductionWasSeen: Boolean,

        @SerializedName("isOceanLearningPlatformEnabled")
        val isOceanLearningPlatformEnabled: Boolean,

        @SerializedName("canSeeSearch")
        val canSeeSearch: Boolean,

        @SerializedName("canSeeSearchRequirements")
        val canSeeSearchRequirements: Boolean,

        @SerializedName("allowKeepSessionAlive")
        val allowKeepSessionAlive: Boolean,

        @SerializedName("allowedSessionIdleDurationInSeconds")
        val allowedSessionIdleDurationInSeconds: Long

    )
}
