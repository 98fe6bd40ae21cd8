/*
 * Opens the main screen through a full login followed by a connectivity broadcast, then drives it
 * from both sides. From the app side, it uses the bottom bar and the WebViewClient callbacks. From
 * the page side, it uses the object registered as the Android JavaScript interface. Calls made
 * from a separate thread show which bridge methods defer their work to the main thread. Direct
 * calls check the results the bridge produces: orientation, dialogs, fragments, evaluated scripts
 * and the activities it starts.
 */
package com.garmetra.mobile.learning.features.main

import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.garmetra.mobile.learning.Prefs
import com.garmetra.mobile.learning.R
import com.garmetra.mobile.learning.features.login.ui.LoginActivity
import com.garmetra.mobile.learning.mainScreen
import com.garmetra.mobile.learning.onPlatform
import com.garmetra.mobile.learning.platform
import com.garmetra.mobile.learning.settle
import com.garmetra.mobile.learning.startedBy
import kotlinx.android.synthetic.main.activity_main.*
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** The main screen, its JavaScript bridge and the e-learning details sheet. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var main: MainActivity
    /**
     * Robolectric's view of the main WebView, which records loaded URLs, evaluated scripts and the
     * attached clients.
     */
    private val page get() = shadowOf(main.webView)
    /**
     * The bridge as the page sees it, under the name Android.
     */
    private val android get() = page.getJavascriptInterface("Android") as MainActivity.JSI
    private val olp get() = platform.baseUrl + "OLP/"
    /**
     * The first URL main loads after login: the redirect entry with the session token, user,
     * company and home route in its query.
     */
    private val redirect get() = "${olp}nativeRedirect?ost=${Prefs.token}&userId=anna&company=northwind&route=Home_Ocean"

    @Before
    fun setUp() {
        onPlatform()
        main = mainScreen()
    }

    /** Calls the bridge as the page does, from a thread of the WebView's own, and waits for the call to return. */
    private fun fromPage(call: MainActivity.JSI.() -> Unit) {
        // The bridge is looked up on the test thread first. Only the call runs on the new thread,
        // and join makes the test wait for it to return.
        val bridge = android
        Thread { bridge.call() }.run { start(); join() }
    }

    /**
     * Message of the most recent alert dialog, through its shadow.
     */
    private fun latestDialogMessage() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    @Test
    fun connectedItLoadsThePlatformAndTheBarOpensEachPage() {
        assertEquals(redirect, page.lastLoadedUrl)
        // Simulates the page finishing at the requirements path; the bar follows by selecting the
        // tasks item.
        page.webViewClient.onPageFinished(main.webView, olp + "search/requirements")
        assertEquals(R.id.navigation_tasks, main.nav_view.selectedItemId)
        page.webViewClient.onPageFinished(main.webView, olp + "home")
        val pages = listOf(R.id.navigation_search to "search", R.id.navigation_tasks to "requirements",
            R.id.navigation_library to "library", R.id.navigation_profile to "profile", R.id.navigation_home to "home")
        for ((item, path) in pages) {
            // Selecting each item loads its own path under the platform address, as paired in the
            // list.
            main.nav_view.selectedItemId = item
            assertEquals(olp + path, page.lastLoadedUrl)
            // Advances the main looper's clock before the next item is selected.
            ShadowLooper.idleMainLooper(2300, TimeUnit.MILLISECONDS)
        }
    }

    @Test
    fun aPageOutsideThePlatformIsStopped() {
        // A page starting outside the platform address raises a dialog, and no other URL is
        // loaded.
        page.webViewClient.onPageStarted(main.webView, "https://elsewhere.example/", null)
        assertEquals("Navigation stopped: You can not enter this area using the app", latestDialogMessage())
        assertEquals(redirect, page.lastLoadedUrl)
    }

    @Test
    fun anElearningTurnsTheScreenAndBackAsksBeforeQuitting() {
        // Called directly on the test thread, the bridge's effects are visible at once.
        android.onElearningStarted()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.requestedOrientation)
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(main.nav_view.visibility, main.close.visibility))
        // During an e-learning, back asks for confirmation instead of leaving.
        main.onBackPressed()
        assertEquals("Are you sure you want to force quit this E-learning session. You may loose your progress!", latestDialogMessage())
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The positive answer's effect runs on the looper, so the looper is idled before portrait
        // is checked.
        ShadowLooper.idleMainLooper()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.requestedOrientation)

        android.onElearningStarted()
        // Finishing normally also returns to portrait. The close button is hidden as INVISIBLE,
        // keeping its space, not GONE.
        android.onElearningFinished()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.requestedOrientation)
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE), listOf(main.nav_view.visibility, main.close.visibility))
    }

    @Test
    fun backToHomeLoadsHome() {
        fromPage { onBackToHomeClicked() }
        // The WebView is left alone until the main thread runs.
        assertEquals(redirect, page.lastLoadedUrl)
        ShadowLooper.idleMainLooper()
        assertEquals(olp + "home", page.lastLoadedUrl)
    }

    @Test
    fun loggedOutClearsTheLoginAndOpensLogin() {
        android.onLoggedOut()
        assertEquals(LoginActivity::class.java.name, startedBy(main).component!!.className)
        assertEquals("", Prefs.token)
    }

    @Test
    fun anExpiredSessionLogsInAgainAndReloads() {
        // Kept to recognise when the page has been reloaded with a new session.
        val expired = Prefs.token
        fromPage { onSessionExpired() }
        // The page is hidden on the main thread, not on the bridge's.
        assertEquals(View.VISIBLE, main.webView.visibility)
        // Waits until the loaded URL no longer contains the old token, that is, until a fresh
        // login has finished and the redirect has been loaded again with the new one.
        settle { page.lastLoadedUrl.takeIf { !it.contains(expired) } }
        assertNotEquals(expired, Prefs.token)
        assertEquals(redirect, page.lastLoadedUrl)
        assertEquals(View.VISIBLE, main.webView.visibility)

        // With a password the platform refuses, the next expiry cannot log in again. It falls back
        // to the login screen with the token cleared.
        Prefs.credentials = JSONObject(Prefs.credentials).put("password", "changed").toString()
        android.onSessionExpired()
        assertEquals(LoginActivity::class.java.name, startedBy(main).component!!.className)
        assertEquals("", Prefs.token)
    }

    @Test
    fun appSettingsOpenTheAppsSettingsPage() {
        // Starts the system details page for this app's package.
        android.onShowAppSettings()
        val settings = startedBy(main)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:${main.packageName}", settings.dataString)
    }

    @Test
    fun offlineContentShowsTheStorageSheet() {
        android.onShowOfflineContent()
        // The sheet is added asynchronously, so settle waits for its fragment by tag.
        assertNotNull(settle { main.supportFragmentManager.findFragmentByTag("OfflineContentDialogFragment") })
    }

    @Test
    fun downloadAsksThePageAndShowsTheDetailsSheet() {
        android.downloadElearning("42")
        // The bridge asks the page for text by evaluating JavaScript that reads textContent. The
        // test answers that callback itself with a quoted string whose pipe-separated parts fill
        // the two labels and the second button.
        settle { page.lastEvaluatedJavascriptCallback.takeIf { page.lastEvaluatedJavascript.contains("textContent") } }
            .onReceiveValue("\"Safety at sea|45 min|Start\"")
        val sheet = settle { main.supportFragmentManager.findFragmentByTag("CustomBottomSheetDialogFragment")?.view }
        val texts = listOf(R.id.tv2, R.id.tv4, R.id.secondButton).map { sheet.findViewById<TextView>(it).text.toString() }
        assertEquals(listOf("Safety at sea", "45 min", "Start"), texts)
        // Both buttons only show toasts here.
        sheet.findViewById<View>(R.id.firstButton).performClick()
        assertEquals("First Button Clicked", ShadowToast.getTextOfLatestToast())
        sheet.findViewById<View>(R.id.secondButton).performClick()
        assertEquals("Second Button Clicked", ShadowToast.getTextOfLatestToast())
    }
}
