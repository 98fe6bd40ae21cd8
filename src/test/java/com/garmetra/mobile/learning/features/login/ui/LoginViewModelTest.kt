/*
 * Logs in through the real login screen against the shared platform, reset before each test, and
 * checks where each outcome leads. A confirmed account opens main and leaves the token,
 * credentials, user information, configuration and declaration flag in Prefs. An account without a
 * confirmed declaration opens the privacy declaration. Refusals keep the login screen with the
 * spinner gone and an error label that names the cause.
 */
package com.garmetra.mobile.learning.features.login.ui

import android.view.View
import com.garmetra.mobile.learning.Prefs
import com.garmetra.mobile.learning.features.main.MainActivity
import com.garmetra.mobile.learning.features.main.custom.WebView
import com.garmetra.mobile.learning.logIn
import com.garmetra.mobile.learning.onPlatform
import com.garmetra.mobile.learning.platform
import com.garmetra.mobile.learning.submitLogin
import com.garmetra.mobile.learning.unreachable
import kotlinx.android.synthetic.main.activity_login.*
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Login through the screen, on the platform stand-in. */
@RunWith(RobolectricTestRunner::class)
class LoginViewModelTest {
    @Before
    fun setUp() = onPlatform()

    /**
     * Submits the form, asserts that the spinner has stopped and the label is shown, and returns
     * the label's text.
     */
    private fun refusal(company: String, userId: String, password: String): String {
        val screen = submitLogin(company, userId, password)
        assertEquals(View.GONE, screen.loading.visibility)
        assertEquals(View.VISIBLE, screen.errorLabel.visibility)
        return screen.errorLabel.text.toString()
    }

    @Test
    fun confirmedLoginOpensMainAndStoresTheLogin() {
        assertEquals(MainActivity::class.java.name, logIn("northwind", "anna", "sea-breeze").component!!.className)
        assertTrue(Prefs.token.isNotBlank())
        // The password is kept exactly as typed, inside the credentials JSON.
        assertEquals("sea-breeze", JSONObject(Prefs.credentials).getString("password"))
        assertEquals("anna.berg", JSONObject(Prefs.userInformation).getString("login"))
        // The stored configuration must carry the general permission flag set to true.
        assertTrue(JSONObject(Prefs.configuration).getJSONObject("permissions").getJSONObject("general").getBoolean("isOceanLearningPlatformEnabled"))
        assertTrue(Prefs.isDeclarationConfirmed)
    }

    @Test
    fun unconfirmedLoginOpensThePrivacyDeclaration() {
        val intent = logIn("northwind", "ben", "harbour-7")
        assertEquals(WebView::class.java.name, intent.component!!.className)
        // The declaration is the WebView activity. Its type travels as a string extra keyed by the
        // WebView class name.
        assertEquals(WebView.Type.PRIVACY.value, intent.getStringExtra(WebView::class.java.name))
    }

    @Test
    fun eachFailureShowsItsMessage() {
        // In turn: a wrong password, an account type that may not use the app, and a company
        // without a subscription, each with its own text.
        assertEquals("Network request failed: Wrong user ID or password", refusal("northwind", "anna", "wrong"))
        assertEquals("It is not allowed to log in to the App with this type of account.", refusal("northwind", "office", "admin-desk"))
        assertEquals("Unable to login. Your company do not subscribe to Ocean Learning Platform.", refusal("contoso", "carl", "deck-hand"))
        // A port where nothing listens makes the connection itself fail. Only the start of that
        // message is fixed.
        Prefs.baseUrl = unreachable()
        assertTrue(refusal("northwind", "anna", "sea-breeze").startsWith("Network request failed: Failed to connect"))
    }

    @Test
    fun aStepThatAnswersWithoutABodyIsReported() {
        for (path in listOf("proxy/Session/Authentication", "Accounts/GetAccount", "proxy/environment/configuration")) {
            // failing accumulates paths, so it is cleared so that exactly one step fails in each
            // round.
            platform.failing.clear()
            platform.failing += "/OLP/api/ocean/v1/$path"
            // Whichever of the three login steps fails, the message is the same HTTP 503 text.
            assertEquals("Network request failed: HTTP 503", refusal("northwind", "anna", "sea-breeze"))
        }
        // Even in the round where authentication succeeded and only the configuration step failed,
        // no token is left in Prefs.
        assertEquals("", Prefs.token)
    }
}
