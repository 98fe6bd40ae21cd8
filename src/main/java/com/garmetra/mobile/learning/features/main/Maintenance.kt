/*
 * Holds a maintenance notice that Gson builds from the keys in the SerializedName annotations, and
 * decides whether maintenance is active now or planned. Every check first calls isFilled, so a
 * notice with any blank string field reports false without parsing anything. The active check
 * compares the TrueTime clock with the planned start and end strings. Those strings are parsed
 * with the pattern dd/MM/yyyy HH:mm:ss in the device's default time zone. toJson writes the same
 * keys back out, and debug logs the parsed values beside both the TrueTime clock and the system
 * clock.
 */
package com.garmetra.mobile.learning.features.main

import android.util.Log
import com.google.gson.annotations.SerializedName
import com.instacart.library.truetime.TrueTime
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * Every field has a default, so Gson or a caller can leave any key out; a blank default makes
 * isFilled return false.
 */
data class Maintenance(
    @SerializedName("CurrentDate")                          val currentDate: String = "",
    @SerializedName("PreMaintenanceMessage")                val preMaintenanceMessage: String = "",
    @SerializedName("PlannedMaintenanceStartDate")          val plannedMaintenanceStartDate: String = "",
    @SerializedName("MaintenanceStatus")                    val maintenanceStatus: String = "",
    @SerializedName("EnablePreMaintenance")                 val enablePreMaintenance: Boolean = false,
    @SerializedName("MaintenanceInProgressMessage")         val maintenanceInProgressMessage: String = "",
    @SerializedName("PlannedMaintenanceEndDate")            val plannedMaintenanceEndDate: String = "",
    @SerializedName("PreMaintenanceStartDate")              val preMaintenanceStartDate: String = ""
) {

    /**
     * Returns true only when now lies strictly inside the planned window. For example, with a
     * start of 10:00:00 and an end of 11:00:00 on the same day, 10:30:00 gives true, while exactly
     * 10:00:00 or 11:00:00 gives false.
     */
    fun isMaintenanceEnabled(): Boolean {
        if (isFilled()) {
            val format = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault())
            val now = TrueTime.now().time
            // A string that cannot be parsed makes parse throw ParseException, and this method
            // does not catch it.
            val plannedMaintenanceStartDateLong: Long? = format.parse(plannedMaintenanceStartDate)?.time
            val preMaintenanceStartDateLong: Long? = format.parse(preMaintenanceStartDate)?.time
            val plannedMaintenanceEndDateLong: Long? = format.parse(plannedMaintenanceEndDate)?.time
            val currentDateLong: Long? = format.parse(currentDate)?.time
            if (plannedMaintenanceStartDateLong != null && plannedMaintenanceEndDateLong != null) if (now > plannedMaintenanceStartDateLong && now < plannedMaintenanceEndDateLong) return true
        }
        return false
    }

    /**
     * Uses an exact, case-sensitive match on the status string and does not look at any of the
     * dates.
     */
    fun isMaintenancePlanned(): Boolean {
        if (isFilled()) if (maintenanceStatus == "Planned") return true
        return false
    }

    /**
     * The keys match the SerializedName names, so the output can be read back into this class. The
     * Boolean is stored as a JSON boolean, not as a string.
     */
    fun toJson(): String {
        val jsonObject = JSONObject()
        jsonObject.put("CurrentDate", currentDate)
        jsonObject.put("MaintenanceStatus", maintenanceStatus)
        jsonObject.put("EnablePreMaintenance", enablePreMaintenance)
        jsonObject.put("PreMaintenanceStartDate", preMaintenanceStartDate)
        jsonObject.put("PlannedMaintenanceStartDate", plannedMaintenanceStartDate)
        jsonObject.put("PlannedMaintenanceEndDate", plannedMaintenanceEndDate)
        jsonObject.put("PreMaintenanceMessage", preMaintenanceMessage)
        jsonObject.put("MaintenanceInProgressMessage", maintenanceInProgressMessage)
        return jsonObject.toString()
    }

    /**
     * Ignores the receiver's fields and always returns a new object with fixed sample values whose
     * status is Planned.
     */
    fun instance(): Maintenance {
        return Maintenance(
            "17/08/2020 11:04:01",
            "Maintenance of STA Online is scheduled to be performed...",
            "18/08/2020 10:00:00",
            "Planned",
            false,
            "System maintenance is now in progress, please try again later.",
            "18/08/2020 11:00:00",
            "16/08/2020 00:00:00"
        )
    }

    /**
     * Parse failures propagate as the declared ParseException. The system clock and TrueTime are
     * logged side by side so any drift between them shows.
     */
    @Throws(ParseException::class)
    fun debug() {
        if (isFilled()) {
            val format = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault())
            val now1 = System.currentTimeMillis()
            val now2 = TrueTime.now().time
            val plannedMaintenanceStartDateLong: Long? = format.parse(plannedMaintenanceStartDate)?.time
            val preMaintenanceStartDateLong: Long? = format.parse(preMaintenanceStartDate)?.time
            val plannedMaintenanceEndDateLong: Long? = format.parse(plannedMaintenanceEndDate)?.time
            val currentDateLong: Long? = format.parse(currentDate)?.time
            Log.d("!!!!!", "currentDateLong              $currentDateLong  ${currentDateLong?.let { convertLongToTime(it) }}")
            Log.d("!!!!!", "now1                         $now1  ${convertLongToTime(now1)}")
            Log.d("!!!!!", "now2                         $now2  ${convertLongToTime(now2)}")
            Log.d("!!!!!", "preMaintenanceStartDate      $preMaintenanceStartDateLong  $preMaintenanceStartDate")
            Log.d("!!!!!", "plannedMaintenanceStartDate  $plannedMaintenanceStartDateLong  $plannedMaintenanceStartDate")
            Log.d("!!!!!", "plannedMaintenanceEndDate    $plannedMaintenanceEndDateLong  $plannedMaintenanceEndDate")
        }
    }

    private fun convertLongToTime(time: Long): String {
        val date = Date(time)
        val format = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault())
        return format.format(date)
    }

    /**
     * enablePreMaintenance is not checked here because a Boolean cannot be blank.
     */
    private fun isFilled() = currentDate.isNotBlank() &&
            maintenanceStatus.isNotBlank() &&
            preMaintenanceStartDate.isNotBlank() &&
            plannedMaintenanceStartDate.isNotBlank() &&
            plannedMaintenanceEndDate.isNotBlank() &&
            preMaintenanceMessage.isNotBlank() &&
            maintenanceInProgressMessage.isNotBlank()
}
