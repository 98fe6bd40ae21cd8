/*
 * Checks the maintenance notice and the rules behind it. record builds a Maintenance whose times
 * are offsets from now. loginScreenWith serves that record from the platform and opens login, then
 * waits until Prefs holds the fetched copy. A planned window shows its message but leaves the
 * button to the fields, a started one shows the in-progress message and disables login, and an
 * unreachable server stores an empty record and shows nothing. setUp waits for TrueTime, because
 * the rules read the current time through it.
 */
package com.garmetra.mobile.learning.features.main

import android.view.View
import com.garmetra.mobile.learning.Prefs
import com.garmetra.mobile.learning.features.login.ui.LoginActivity
import com.garmetra.mobile.learning.onPlatform
import com.garmetra.mobile.learning.platform
import com.garmetra.mobile.learning.settle
import com.garmetra.mobile.learning.start
import com.garmetra.mobile.learning.type
import com.garmetra.mobile.learning.unreachable
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.instacart.library.truetime.TrueTime
import kotlinx.android.synthetic.main.activity_login.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standins.TimeServer
import java.text.SimpleDateFormat
import java.util.Locale

/** The maintenance notice on the login screen and the rules it rests on. */
@RunWith(RobolectricTestRunner::class)
class MaintenanceTest {
    /**
     * One hour in milliseconds, the unit for every offset below.
     */
    private val hour = 3_600_000L

    companion object {
        /** Before Robolectric creates the app, so that OceanTechApp's own TrueTime start reaches it. */
        @BeforeClass
        @JvmStatic
        fun startTimeServer() = TimeServer.start()
    }

    @Before
    fun setUp() {
        onPlatform()
        // TrueTime.now throws until it has synced, so this waits for the first read that succeeds.
        settle { runCatching { TrueTime.now() }.getOrNull() }
    }

    /**
     * Formats the current time plus the offset in milliseconds, in local time, day first and to
     * whole seconds; at(hour) is one hour ahead of now.
     */
    private fun at(offset: Long) = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(System.currentTimeMillis() + offset)

    /**
     * Positional values in order: now, the planned message, the start, the status, a flag set
     * true, the in-progress message, the end, and a time one hour ago.
     */
    private fun record(status: String, start: Long, end: Long) = Maintenance(
        at(0), "Maintenance is planned for tonight.", at(start), status, true,
        "Maintenance is in progress.", at(end), at(-hour)
    )

    private fun loginScreenWith(maintenance: Maintenance): LoginActivity {
        // The record goes through its own toJson, so the platform serves it in the form the app
        // itself writes.
        platform.maintenance = Gson().fromJson(maintenance.toJson(), JsonObject::class.java)
        val screen = start(LoginActivity::class.java)
        // Waits until the app has fetched the record and stored it.
        settle { Prefs.maintenance }
        return screen
    }

    @Test
    fun plannedMaintenanceShowsItsMessageAndLeavesLoginToTheFields() {
        val screen = loginScreenWith(record("Planned", hour, 2 * hour))
        assertEquals("Maintenance is planned for tonight.", screen.errorLabel.text.toString())
        assertEquals(View.VISIBLE, screen.errorLabel.visibility)
        screen.inputCompany.type("northwind")
        screen.inputUserId.type("anna")
        screen.inputPassword.type("sea-breeze")
        assertTrue(screen.login.isEnabled)
        // The notice stays visible after all three fields are valid and login is enabled.
        assertEquals(View.VISIBLE, screen.errorLabel.visibility)
    }

    @Test
    fun maintenanceInProgressShowsItsMessageAndDisablesLogin() {
        val screen = loginScreenWith(record("Started", -hour, hour))
        assertEquals("Maintenance is in progress.", screen.errorLabel.text.toString())
        assertFalse(screen.login.isEnabled)
    }

    @Test
    fun anUnreachableServerLeavesAnEmptyRecordAndShowsNothing() {
        Prefs.baseUrl = unreachable()
        val screen = start(LoginActivity::class.java)
        // Even with no answer, a record is stored, equal to one built with no arguments.
        assertEquals(Maintenance(), settle { Prefs.maintenance })
        // Nothing is shown for that empty record.
        assertEquals(View.GONE, screen.errorLabel.visibility)
    }

    @Test
    fun rules() {
        val planned = record("Planned", -hour, hour)
        assertTrue(planned.isMaintenancePlanned())
        assertTrue(planned.isMaintenanceEnabled())
        // A blank pre-maintenance message turns both checks off, even inside the window.
        val blank = planned.copy(preMaintenanceMessage = " ")
        assertFalse(blank.isMaintenancePlanned() || blank.isMaintenanceEnabled())
        // Windows wholly in the past or wholly ahead are not enabled.
        assertFalse(record("Planned", -2 * hour, -hour).isMaintenanceEnabled())
        assertFalse(record("Planned", hour, 2 * hour).isMaintenanceEnabled())
        // The end is exclusive: a window ending this very second is over (well inside it, whatever the measured offset).
        while (System.currentTimeMillis() % 1000 < 100) Thread.sleep(5)
        assertFalse(record("Planned", -hour, 0).isMaintenanceEnabled())
    }
}
