/*
 * Holds system details from a server reply, with Gson nesting a Maintenance object under
 * maintenanceInformation.
 */
package com.garmetra.mobile.learning.features.launch

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class SystemInformation(
    @SerializedName("siteType") val siteType: Int,
    @SerializedName("defaultCustomer") val defaultCustomer: String,
    @SerializedName("specialMessage") val specialMessage: String,
    @SerializedName("maintenanceInformation") val maintenanceInformation: Maintenance,
    @SerializedName("buildVersion") val buildVersion: String,
) {
    /**
     * Prints as JSON, the nested Maintenance included.
     */
    override fun toString(): String {
        return Gson().toJson(this)
    }
}
