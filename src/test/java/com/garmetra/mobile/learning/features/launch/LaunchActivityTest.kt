/*
 * Drives LaunchActivity against the shared platform, which is reset before each test, and checks
 * which screen it opens next. saveLogin puts stored credentials and a confirmed declaration into
 * Prefs. With nothing saved, launch opens login. Online with a good password, it authenticates
 * again and opens main. With a refused password, it clears the credentials. With no active
 * network, it opens main without sending any request.
 */
package com.garmetra.mobile.learning.features.launch

import android.content.Context
import android.net.ConnectivityManager
import org.robolectric.RuntimeEnvironment
import com.garmetra.mobile.learning.Prefs
import com.garmetra.mobile.learning.features.login.ui.LoginActivity
import com.garmetra.mobile.learning.features.main.MainActivity
import com.garmetra.mobile.learning.onPlatform
import com.garmetra.mobile.learning.platform
import com.garmetra.mobile.learning.settle
import com.garmetra.mobile.learning.start
import com.garmetra.mobile.learning.startedBy
import kotlinx.android.synthetic.main.activity_login.*
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchActivityTest {
    @Before
    fun setUp() = onPlatform()

    private fun saveLogin(password: String) {
        // The credentials are a JSON object with customer, userId and password keys, the form the
        // later tests read back.
        Prefs.credentials = JSONObject().put("customer", "northwind").put("userId", "anna").put("password", password).toString()
        Prefs.isDeclarationConfirmed = true
    }

    @Test
    fun withNothingSavedOpensLogin() {
        assertEquals(LoginActivity::class.java.name, startedBy(start(LaunchActivity::class.java)).component!!.className)
    }

    @Test
    fun savedLoginOnlineLogsInAgainAndOpensMain() {
        saveLogin("sea-breeze")
        assertEquals(MainActivity::class.java.name, startedBy(start(LaunchActivity::class.java)).component!!.className)
        // The platform records each call with its path; one of them must end with the
        // authentication endpoint, which shows the saved login was sent again.
        assertTrue(platform.calls.any { it.first.endsWith("Session/Authentication") })
    }

    @Test
    fun refusedSavedLoginIsClearedAndLoginShowsNetworkIssue() {
        saveLogin("old-password")
        val intent = startedBy(start(LaunchActivity::class.java))
        // The refused credentials are wiped before login opens, so they are not stored for the
        // next launch.
        assertEquals("", Prefs.credentials)
        // Login is started from the intent that launch produced, so any extras launch put on it
        // reach the screen.
        val login = start(LoginActivity::class.java, intent)
        // The label is filled asynchronously, so settle idles the main looper until it has text.
        settle { login.errorLabel.text.toString().takeIf { it.isNotEmpty() } }
        assertEquals("Network issue", login.errorLabel.text.toString())
    }

    @Test
    fun offlineOpensMainWithoutARequest() {
        saveLogin("sea-breeze")
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // Robolectric's shadow now reports no active network, which the app reads as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertEquals(MainActivity::class.java.name, startedBy(start(LaunchActivity::class.java)).component!!.className)
        // Not one request reaches the platform on this path.
        assertEquals(emptyList<Any>(), platform.calls)
    }
}
