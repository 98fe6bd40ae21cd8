/*
 * Checks two of the server's records through the Gson instance on Factory. A DailyStatus written
 * by its own toJson must read back equal to the original. An error response whose code the app
 * does not know must fall back to the generic error text.
 */
package com.garmetra.mobile.learning

import com.garmetra.mobile.learning.features.login.data.model.Response
import com.garmetra.mobile.learning.features.main.DailyStatus
import com.garmetra.mobile.learning.features.main.Factory
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The server's records that the app reads with Factory's Gson and writes back. */
@RunWith(RobolectricTestRunner::class)
class JsonModelsTest {
    @Test
    fun aDailyStatusKeepsEveryValueThroughItsJson() {
        val status = DailyStatus(true, true, 3, false, true, "2026-12-17T10:00:00Z", true, false, true, 5)
        // Passes only if DailyStatus's equals holds for the read-back copy, so any value lost
        // between toJson and Gson fails it.
        assertEquals(status, Factory.gson.fromJson(status.toJson(), DailyStatus::class.java))
    }

    @Test
    fun anErrorCodeTheAppDoesNotKnowGetsTheGenericText() {
        // The code is not one the app knows and Description is empty, so the expected result is
        // the generic message.
        val json = """{"ResponseData": {"Code": "ERR_NOT_LISTED"}, "Description": "", "Status": "Error"}"""
        assertEquals(
            "Response data is empty. Please try again later or contact with Northwind support at support@northwind.example",
            Factory.gson.fromJson(json, Response::class.java).getErrorDescription()
        )
    }
}
