/*
 * Holds the maintenance part of a server reply, mapped to JSON by Gson through the annotated keys.
 */
package com.garmetra.mobile.learning.features.launch

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * Missing keys keep these defaults; the end-date key must be spelled PlannedMaintenanceEndDate,
 * with a capital P.
 */
data class Maintenance(
    @SerializedName("maintenanceStatus") val maintenanceStatus: Int = 0,
    @SerializedName("enablePreMaintenance") val enablePreMaintenance: String = "",
    @SerializedName("preMaintenanceStartDate") val preMaintenanceStartDate: String = "",
    @SerializedName("plannedMaintenanceStartDate") val plannedMaintenanceStartDate: String = "",
    @SerializedName("preMaintenanceMessage") val preMaintenanceMessage: String = "",
    @SerializedName("PlannedMaintenanceEndDate") val plannedMaintenanceEndDate: String = "",
    @SerializedName("maintenanceInProgressMessage") val maintenanceInProgressMessage: String = ""
) {
    /**
     * Prints JSON, not the data-class form.
     */
    override fun toString(): String {
        return Gson().toJson(this)
    }
}
