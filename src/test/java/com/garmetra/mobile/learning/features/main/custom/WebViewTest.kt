/*
 * Covers the WebView activity in each of its types. Help and credits load their pages as data, the
 * password request loads a URL built from the base URL, and the privacy declaration follows a
 * login whose declaration is unconfirmed. Each screen is started from the intent another activity
 * produced, taken through startedBy, so its extras come from the app's own code. Confirming the
 * declaration needs the checkbox, sets the flag in Prefs and on the platform account, and opens
 * main in a cleared task. A refused or unreachable server shows a toast and leaves the flag unset.
 */
package com.garmetra.mobile.learning.features.main.custom

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.DrawableWrapper
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RippleDrawable
import com.google.android.material.shape.MaterialShapeDrawable
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import com.garmetra.mobile.learning.Prefs
import com.garmetra.mobile.learning.R
import com.garmetra.mobile.learning.features.login.ui.LoginActivity
import com.garmetra.mobile.learning.features.main.MainActivity
import com.garmetra.mobile.learning.logIn
import com.garmetra.mobile.learning.onPlatform
import com.garmetra.mobile.learning.platform
import com.garmetra.mobile.learning.settle
import com.garmetra.mobile.learning.start
import com.garmetra.mobile.learning.startedBy
import com.garmetra.mobile.learning.unreachable
import kotlinx.android.synthetic.main.activity_login.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The help pages and the privacy declaration. */
@RunWith(RobolectricTestRunner::class)
class WebViewTest {
    @Before
    fun setUp() = onPlatform()

    /**
     * Builds the activity with the given intent and runs it through setup.
     */
    private fun screen(intent: Intent) = start(WebView::class.java, intent)

    /**
     * The shadow of the inner page, found by id; the platform class is written out because the
     * activity is also named WebView.
     */
    private fun WebView.page() = shadowOf(findViewById<android.webkit.WebView>(R.id.webView))

    /**
     * Uses the public show helper from a login screen and opens whatever that started.
     */
    private fun shown(type: WebView.Type): WebView {
        val from = start(LoginActivity::class.java)
        WebView.show(from, type)
        return screen(startedBy(from))
    }

    private val WebView.confirm get() = findViewById<Button>(R.id.confirm)

    /**
     * Text colour and background fill as colour ints, for comparison with the resource colours.
     */
    private fun WebView.confirmColours() = listOf(confirm.currentTextColor, confirm.background.fill())

    /** The colour that the button's background is filled with, through the layers a material button wraps it in. */
    private fun Drawable.fill(): Int = when (this) {
        is MaterialShapeDrawable -> tintList!!.defaultColor
        is DrawableWrapper -> drawable!!.fill()
        is RippleDrawable -> getDrawable(0).fill()
        is LayerDrawable -> getDrawable(numberOfLayers - 1).fill()
        else -> (this as ColorDrawable).color
    }

    /**
     * Resolves two colour resources to ints, in the same order confirmColours returns them.
     */
    private fun colours(text: Int, background: Int) = listOf(getColor(text), getColor(background))

    private fun getColor(id: Int) = RuntimeEnvironment.getApplication().getColor(id)

    @Test
    fun forgotPasswordOpensHelpWhichOpensTheRequestPage() {
        val login = start(LoginActivity::class.java)
        login.forgotPass.performClick()
        val help = screen(startedBy(login))
        assertEquals("Login Help", help.supportActionBar!!.title)
        // The help content is loaded as HTML data, not from a URL.
        assertTrue(help.page().lastLoadDataWithBaseURL.data.contains("Login help"))
        assertEquals("Request new password", help.confirm.text.toString())
        help.confirm.performClick()
        val request = screen(startedBy(help))
        assertEquals("Request Password", request.supportActionBar!!.title)
        // The request page is loaded from the platform base URL rather than as data.
        assertEquals(platform.baseUrl + "OLP/auth/forgot-password", request.page().lastLoadedUrl)
    }

    @Test
    fun creditsShowTheirPageAndAnUnknownTypeCloses() {
        assertTrue(shown(WebView.Type.CREDITS).page().lastLoadDataWithBaseURL.data.contains("Credits"))
        // The NONE type finishes the activity straight away.
        assertTrue(shown(WebView.Type.NONE).isFinishing)
    }

    @Test
    fun confirmingTheDeclarationRecordsItAndOpensMain() {
        val privacy = screen(logIn("northwind", "ben", "harbour-7"))
        // The declaration text arrives after a fetch, so the test waits until data has been
        // loaded.
        val text = settle { privacy.page().lastLoadDataWithBaseURL }.data
        assertTrue(text.contains("End-user declaration"))
        val agree = privacy.findViewById<CheckBox>(R.id.agreeCheck)
        // Confirm stays disabled until the box is ticked. Unticking disables it again and gives it
        // the greyed colours.
        assertFalse(privacy.confirm.isEnabled)
        agree.isChecked = true
        assertTrue(privacy.confirm.isEnabled)
        assertEquals(colours(R.color.white, R.color.oceanLight), privacy.confirmColours())
        agree.isChecked = false
        assertFalse(privacy.confirm.isEnabled)
        assertEquals(colours(R.color.greyLight, R.color.skyBlue), privacy.confirmColours())

        agree.isChecked = true
        privacy.confirm.performClick()
        val main = startedBy(privacy)
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        // Only these two flags are compared, and both must be set, so main opens in a new task
        // with the old one cleared.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, main.flags and (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        assertTrue(Prefs.isDeclarationConfirmed)
        // The platform's stored account for that user now has the flag set to true as well.
        assertTrue(platform.account("northwind", "ben")!!["isDeclarationConfirmed"].asBoolean)
    }

    @Test
    fun aRefusedOrFailedConfirmationIsShown() {
        val privacy = screen(logIn("northwind", "ben", "harbour-7"))
        // A token the platform does not recognise makes confirmation fail with the generic toast.
        Prefs.token = "a-session-the-server-does-not-know"
        privacy.confirm.performClick()
        assertEquals("Error occurred!", settle { ShadowToast.getTextOfLatestToast() })
        val gone = unreachable()
        Prefs.baseUrl = gone
        privacy.confirm.performClick()
        // The wait matches the host and port of the unreachable URL, so the earlier toast cannot
        // satisfy it.
        assertTrue(settle { ShadowToast.getTextOfLatestToast().takeIf { it.contains(gone.substringAfter("http://").trimEnd('/')) } }.startsWith("Failed to connect"))
        // Neither failure sets the flag.
        assertFalse(Prefs.isDeclarationConfirmed)
    }

    @Test
    fun aDeclarationThatCannotBeFetchedIsReportedAndCannotBeAgreedTo() {
        val intent = logIn("northwind", "ben", "harbour-7")
        // Added after the login, so only the declaration fetch fails.
        platform.failing += "/OLP/api/ocean/v1/Accounts/GetEndUserDeclaration"
        val refused = screen(intent)
        assertEquals("Error occurred!", settle { ShadowToast.getTextOfLatestToast() })
        // Without a declaration, the checkbox is hidden, so it cannot be ticked.
        assertEquals(View.GONE, refused.findViewById<CheckBox>(R.id.agreeCheck).visibility)
        Prefs.baseUrl = unreachable()
        val failed = screen(intent)
        // A connection failure takes the same path, with a toast from the failed connection
        // instead.
        assertTrue(settle { ShadowToast.getTextOfLatestToast().takeIf { it.startsWith("Failed to connect") } }.isNotEmpty())
        assertEquals(View.GONE, failed.findViewById<CheckBox>(R.id.agreeCheck).visibility)
    }
}
