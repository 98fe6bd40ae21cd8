/*
 * Checks Prefs as a store. fill writes one value into each kind of field, from plain strings to a
 * cookie set and a Maintenance record. One test runs init on the app afterwards and expects every
 * value back, while the raw SharedPreferences file named v1 holds neither the token's key nor its
 * value. The other expects clear to empty the four login fields and keep the base URL, cookies,
 * maintenance record and declaration flag.
 */
package com.garmetra.mobile.learning

import android.content.Context
import com.garmetra.mobile.learning.features.main.Maintenance
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrefsTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun fill() {
        Prefs.configuration = "{\"permissions\":{}}"
        Prefs.userInformation = "{\"login\":\"anna.berg\"}"
        Prefs.credentials = "{\"userId\":\"anna\"}"
        Prefs.token = "token-1"
        Prefs.baseUrl = "http://127.0.0.1:8080/"
        Prefs.cookies = setOf("session=1")
        Prefs.maintenance = Maintenance(maintenanceStatus = "Planned")
        Prefs.isDeclarationConfirmed = true
    }

    @Test
    fun valuesReadBackFromTheEncryptedStore() {
        fill()
        // init runs after the writes, so the test passes only if initialising does not lose what
        // was already stored.
        Prefs.init(app)
        assertEquals("token-1", Prefs.token)
        assertEquals("{\"userId\":\"anna\"}", Prefs.credentials)
        assertEquals(setOf("session=1"), Prefs.cookies)
        assertEquals("Planned", Prefs.maintenance!!.maintenanceStatus)
        assertTrue(Prefs.isDeclarationConfirmed)
        // Reads the plain preferences file directly. The token must appear there neither as a key
        // nor as a value.
        val stored = app.getSharedPreferences("v1", Context.MODE_PRIVATE).all
        assertFalse(stored.keys.contains("token") || stored.values.contains("token-1"))
    }

    @Test
    fun clearDropsTheLoginAndKeepsTheRest() {
        fill()
        Prefs.clear()
        // clear leaves these four as empty strings, not null.
        assertEquals(listOf("", "", "", ""), listOf(Prefs.configuration, Prefs.userInformation, Prefs.credentials, Prefs.token))
        assertEquals("http://127.0.0.1:8080/", Prefs.baseUrl)
        assertEquals(setOf("session=1"), Prefs.cookies)
        assertEquals("Planned", Prefs.maintenance!!.maintenanceStatus)
        assertTrue(Prefs.isDeclarationConfirmed)
    }
}
