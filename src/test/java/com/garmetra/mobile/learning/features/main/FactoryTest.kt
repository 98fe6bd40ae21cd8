/*
 * Logs in on the platform, then makes one maintenance request through Factory's API. The cookie
 * the login answer set must be saved whole in Prefs and sent back on that next request.
 */
package com.garmetra.mobile.learning.features.main

import com.garmetra.mobile.learning.Prefs
import com.garmetra.mobile.learning.logIn
import com.garmetra.mobile.learning.onPlatform
import com.garmetra.mobile.learning.platform
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Cookies through Factory's interceptors. */
@RunWith(RobolectricTestRunner::class)
class FactoryTest {
    @Test
    fun aCookieTheServerSetsIsKeptAndSentBack() {
        onPlatform()
        logIn("northwind", "anna", "sea-breeze")
        // The whole header value is stored, attributes included, and its session value equals the
        // stored token.
        assertEquals(setOf("session=${Prefs.token}; Path=/; HttpOnly"), Prefs.cookies)
        Factory.oceanApi.fetchMaintenance(platform.baseUrl + "STA40/maintenance/status").execute()
        // The second item of the last call the platform recorded must be that same stored cookie.
        assertEquals(Prefs.cookies.single(), platform.calls.last().second)
    }
}
