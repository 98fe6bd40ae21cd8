/*
 * Hosts the learning platform's web pages in a WebView and keeps a bottom navigation bar, a
 * full-screen session mode and an offline panel in step with them. onCreate reads the stored
 * credentials, configures the WebView and sends every page load through updatePage, which records
 * currentPage so that a reconnect, a re-login or a closed session reloads the same page. Script in
 * the page calls JSI, which forwards to this activity's overrides. Those overrides switch session
 * mode, log out, or log in again when the session expires. URLs seen by the WebViewClient go to
 * selectPage, so the bar highlights the matching tab. Connectivity callbacks are only wired up
 * between onResume and onPause.
 */
package com.garmetra.mobile.learning.features.main

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.PersistableBundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView

import androidx.annotation.IdRes
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.NavController

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.garmetra.mobile.learning.Prefs
import com.garmetra.mobile.learning.R
import com.garmetra.mobile.learning.features.login.ui.LoginActivity
import com.garmetra.mobile.learning.features.login.ui.LoginViewModel
import com.garmetra.mobile.learning.features.login.ui.LoginViewModelFactory
import com.garmetra.mobile.learning.features.main.custom.CustomBottomSheetDialogFragment
import com.garmetra.mobile.learning.features.offline.OfflineContentDialogFragment

import kotlinx.android.synthetic.main.activity_main.*

import org.json.JSONObject

class MainActivity : AppCompatActivity(), ConnectivityReceiver.ConnectivityReceiverListener,
    JS {

    private var controller: NavController? = null
    private lateinit var loginViewModel: LoginViewModel
    /**
     * True while an e-learning session runs. onBackPressed then asks for confirmation instead of
     * leaving.
     */
    private var sessionStarted = false
    private var loginData = ""
    private var token = ""
    private var user = ""
    private val receiver = ConnectivityReceiver()
    /**
     * The last page passed to updatePage. It starts at INIT, so the first reload goes through the
     * redirect URL that carries the token and credentials.
     */
    private var currentPage: Page = Page.INIT

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Prefs.credentials must parse as a JSON object holding customer and userId.
        // JSONObject.get throws when a key is missing, so onCreate fails without them.
        val credentials = JSONObject(Prefs.credentials)
        val customer = credentials.get("customer").toString()
        val userId = credentials.get("userId").toString()

        val data = JSONObject()
        data.put("customer", customer)
        data.put("userId", userId)

        loginData = data.toString()
        token = Prefs.token
        user = Prefs.userInformation

        loginViewModel = ViewModelProviders.of(this, LoginViewModelFactory()).get(LoginViewModel::class.java)
        // Login results only come from the re-login in onSessionExpired. A non-null success shows
        // the WebView that was hidden there and reloads currentPage. Any other result clears Prefs
        // and opens the login screen in a fresh task, so Back cannot return here.
        loginViewModel.loginResult.observe(this, Observer {
            it?.let {
                if (it.success != null) {
                    val webView = findViewById<WebView>(R.id.webView)
                    webView.visibility = WebView.VISIBLE
                    updatePage(currentPage)
                } else {
                    Prefs.clear()
                    val intent = Intent(applicationContext, LoginActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                    startActivity(intent)
                }
            }
        })



        // Drops cached responses and the SESSION_TOKEN entry in session storage before the first
        // load. After that, the token reaches the page only through the INIT URL built in
        // updatePage.
        findViewById<WebView>(R.id.webView).clearCache(true)

        findViewById<WebView>(R.id.webView).evaluateJavascript("window.sessionStorage.removeItem(\"SESSION_TOKEN\")") {

        }

        findViewById<WebView>(R.id.webView).apply {
            val agent = settings.userAgentString
            settings.javaScriptEnabled = true
            settings.loadWithOverviewMode = true
            settings.builtInZoomControls = false
            settings.supportMultipleWindows()
            settings.allowFileAccess = true
            settings.pluginState = WebSettings.PluginState.ON
            settings.javaScriptCanOpenWindowsAutomatically = true
            settings.setSupportMultipleWindows(true)
            settings.setSupportZoom(false)
            settings.domStorageEnabled = true
            settings.mediaPlaybackRequiresUserGesture = false
            settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
            // Keeps the default agent string and appends a fixed suffix, so requests still carry
            // the standard platform identification.
            settings.userAgentString = "$agent OceanLearningApp"
            // JSI is exposed to page script as window.Android. Only its @JavascriptInterface
            // methods can be called from the page.
            addJavascriptInterface(JSI(this@MainActivity), "Android")
            scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
            isHorizontalScrollBarEnabled = false
            isScrollContainer = false
            isVerticalScrollBarEnabled = true
        }

        // The close icon is shown only while a session runs (see onSessionStarted). Confirming
        // leaves session mode and reloads currentPage, which ends the session view. Cancel only
        // dismisses the dialog.
        close.setOnClickListener {
            val builder = AlertDialog.Builder(this).apply {
                setTitle("Ocean Learning")
                setNegativeButton("Cancel") { dialog, which ->

                }
                setMessage("Are you sure you want to force quit this E-learning session. You may loose your progress!")
                setPositiveButton("Close") { dialog, which ->

                    onSessionStarted(false)
                    updatePage(currentPage)
                }
            }
            builder.show()
        }

        webView.webViewClient = object : WebViewClient() {


            // Only pages of the learning platform may be shown; anything else sends the user back.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // A null URL also counts as off-platform. The load is stopped and currentPage is
                // reloaded, so the user lands back on the last page chosen through updatePage, not
                // on the URL that was blocked.
                if (!isPlatformUrl(url)) {
                    view?.stopLoading()
                    updatePage(currentPage)
                    val builder = AlertDialog.Builder(view?.context).apply {
                        setTitle("Ocean Learning")
                        setMessage("Navigation stopped: You can not enter this area using the app")
                    }
                    builder.show()
                }
            }

            // Every resource URL goes through checkButton, not only the page URL. A script or
            // image request whose URL contains one of the keywords therefore also moves the tab
            // highlight.
            override fun onLoadResource(view: WebView?, url: String?) {
                super.onLoadResource(view, url)
                checkButton(url)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                checkButton(url)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
        // WebView history is stored in the same bundle, and onRestoreInstanceState reads it back
        // from there.
        findViewById<WebView>(R.id.webView).saveState(outState)
        super.onSaveInstanceState(outState, outPersistentState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        findViewById<WebView>(R.id.webView).restoreState(savedInstanceState)
        super.onRestoreInstanceState(savedInstanceState)
    }

    // Blocks the bottom bar for a short while so taps don't pile up during navigation.
    private fun disableBar() {
        // Each item and the view's enabled, focus and click flags are cleared. A runnable posted
        // on the bar restores them all after 2300 ms. If a second call comes within that window,
        // it posts another restore, but the bar already reopens 2300 ms after the first call.
        val menu = findViewById<BottomNavigationView>(R.id.nav_view).menu

        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            item.isEnabled = false
        }
        findViewById<BottomNavigationView>(R.id.nav_view).isEnabled = false
        findViewById<BottomNavigationView>(R.id.nav_view).isFocusable = false
        findViewById<BottomNavigationView>(R.id.nav_view).isFocusableInTouchMode = false
        findViewById<BottomNavigationView>(R.id.nav_view).isClickable = false
        findViewById<BottomNavigationView>(R.id.nav_view).isContextClickable = false

        findViewById<BottomNavigationView>(R.id.nav_view).postDelayed({
            run {
                val menu = findViewById<BottomNavigationView>(R.id.nav_view).menu

                for (i in 0 until menu.size()) {
                    val item = menu.getItem(i)
                    item.isEnabled = true
                }
                findViewById<BottomNavigationView>(R.id.nav_view).isEnabled = true
                findViewById<BottomNavigationView>(R.id.nav_view).isFocusable = true
                findViewById<BottomNavigationView>(R.id.nav_view).isFocusableInTouchMode = true
                findViewById<BottomNavigationView>(R.id.nav_view).isClickable = true
                findViewById<BottomNavigationView>(R.id.nav_view).isContextClickable = true
            }

        }, 2300)

    }


    private fun isPlatformUrl(url: String?): Boolean {
        // A prefix check only. With a baseUrl of B, a URL passes if it begins with B followed by
        // OLP, whatever path or query comes after.
        return url != null && url.startsWith("${Prefs.baseUrl}OLP")
    }

    /**
     * Plain substring tests in the order of the when, so "search" wins over "home" or "profile".
     * Tasks is selected only when a URL contains both "search" and "requirements". Library is
     * never selected here. A URL with none of the keywords leaves the highlight as it is.
     */
    private fun checkButton(url: String?) {
        url?.let {
            when {
                it.contains("search") -> {
                    if (it.contains("requirements"))
                        selectPage(R.id.navigation_tasks)
                    else
                        selectPage(R.id.navigation_search)
                }
                it.contains("home") -> selectPage(R.id.navigation_home)
                it.contains("profile") -> selectPage(R.id.navigation_profile)
            }
        }
    }

    override fun onResume() {
        findViewById<WebView>(R.id.webView).resumeTimers()
        findViewById<WebView>(R.id.webView).onResume()
        super.onResume()
        // Registered on each resume and unregistered in onPause, so the two calls must stay
        // paired. unregisterReceiver throws if the receiver is not registered.
        registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        // The static listener points at this activity only while it is resumed, and is cleared
        // again in onPause.
        ConnectivityReceiver.connectivityReceiverListener = this
    }

    override fun onPause() {
        try {
            val method = WebView::class.java.getMethod("onPause")
            method.invoke(findViewById<WebView>(R.id.webView) )

        } catch (e: Exception) {
        }
        findViewById<WebView>(R.id.webView).onPause()
        findViewById<WebView>(R.id.webView).pauseTimers()
        // Matches the registerReceiver call in onResume.
        unregisterReceiver(receiver)
        ConnectivityReceiver.connectivityReceiverListener = null

        super.onPause()
    }

    override fun onDestroy() {
        findViewById<WebView>(R.id.webView).destroy()
        super.onDestroy()
    }


    override fun onBackPressed() {
        // During a session, Back shows the same confirmation as the close icon instead of
        // finishing the activity.
        if (sessionStarted) {
            val builder = AlertDialog.Builder(this).apply {
                setTitle("Ocean Learning")
                setNegativeButton("Cancel") { dialog, which ->

                }
                setMessage("Are you sure you want to force quit this E-learning session. You may loose your progress!")
                setPositiveButton("Close") { dialog, which ->
                    onSessionStarted(false)
                    updatePage(currentPage)
                }
            }
            builder.show()

        } else {
            super.onBackPressed()
        }
    }

    override fun onNetworkConnectionChanged(isConnected: Boolean) {
        // On reconnect, currentPage is reloaded before the bar and WebView are shown again. While
        // offline, both are hidden behind the offline panel.
        if (isConnected) {
            updatePage(currentPage)
            offline.visibility = View.GONE
            nav_view.visibility = View.VISIBLE
            webView.visibility = View.VISIBLE
        } else {
            offline.visibility = View.VISIBLE
            nav_view.visibility = View.GONE
            webView.visibility = View.GONE
        }
    }

    fun updatePage(page: Page) {
        Log.d("!!!!!!", "updatePage ${page.name}")

        // currentPage is stored before the load, so later reloads return to this page even if it
        // fails to load.
        currentPage = page
        // Only INIT carries the token, the URI-encoded userId and customer, and HOME's route. For
        // example, userId "a b" is sent as a%20b. Every other page loads its fixed URL and relies
        // on the session the page already holds.
        if (page == Page.INIT) {
            val credentials = JSONObject(Prefs.credentials)
            val customer = credentials.get("customer").toString()
            val userId = credentials.get("userId").toString()
            findViewById<WebView>(R.id.webView).loadUrl("${page.url}?ost=${Prefs.token}&userId=${Uri.encode(userId)}&company=${Uri.encode(customer)}&route=${Page.HOME.route}")
        } else {
            findViewById<WebView>(R.id.webView).loadUrl(page.url)
        }

    }


    // Marks the tab without triggering navigation, then restores the listener.
    private fun selectPage(@IdRes id: Int) {
        // In this class the bar's listener is installed only here, so bar taps reach updatePage
        // only after a URL has matched in checkButton.
        findViewById<BottomNavigationView>(R.id.nav_view).setOnNavigationItemSelectedListener(null)
        // Clicks the item view inside the bar that has this id. If no view is found, the call is
        // skipped.
        findViewById<View>(id)?.performClick()
        findViewById<BottomNavigationView>(R.id.nav_view).setOnNavigationItemSelectedListener {
            // Every tap locks the bar through disableBar. Returning true marks the tapped item as
            // selected.
            disableBar()
            when (it.itemId) {
                R.id.navigation_home -> updatePage(Page.HOME)
                R.id.navigation_library -> updatePage(Page.LIBRARY)
                R.id.navigation_profile -> updatePage(Page.PROFILE)
                R.id.navigation_search -> updatePage(Page.SEARCH)
                R.id.navigation_tasks -> updatePage(Page.TASKS)
            }

            true
        }
    }

    override fun onLogOutClicked() {
        Log.d("!!!!!!", "onLoggedOut")

        // Same exit path as a failed re-login, with no transition animation.
        Prefs.clear()
        val intent = Intent(applicationContext, LoginActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        startActivity(intent)
        overridePendingTransition(0, 0)

    }

    /**
     * Reached through JSI on a WebView background thread, so view changes are posted with
     * runOnUiThread.
     */
    override fun onSessionExpired() {
        Log.d("!!!!!!", "onSessionExpired")

        runOnUiThread { findViewById<WebView>(R.id.webView).visibility = WebView.INVISIBLE }
        val credentials = JSONObject(Prefs.credentials)
        val customer = credentials.get("customer").toString()
        val userId = credentials.get("userId").toString()
        val password = credentials.get("password").toString()

        // Logs in again only if all three stored values are non-blank. The result arrives in the
        // observer set up in onCreate. If any value is blank, the WebView stays invisible.
        if (customer.isBlank().not() && userId.isBlank().not() && password.isBlank().not())
            loginViewModel.login(customer, userId, password)
    }

    /**
     * Called from JSI and from the close confirmations. Starting a session switches to landscape,
     * hides the bar, shows the close icon and drops the WebView's bottom margin to 0. Ending it
     * switches to portrait and sets the margin to the bar's height, so the page sits above the
     * bar.
     */
    override fun onSessionStarted(isSessionStarted: Boolean) {
        sessionStarted = isSessionStarted

        requestedOrientation =
            if (isSessionStarted) {
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }
            else
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        runOnUiThread {
            findViewById<BottomNavigationView>(R.id.nav_view).visibility = if (isSessionStarted) View.GONE else View.VISIBLE
            findViewById<ImageView>(R.id.close).visibility =
                if (isSessionStarted)
                    View.VISIBLE
                else
                    View.INVISIBLE
            val layoutParams = findViewById<WebView>(R.id.webView).layoutParams as ConstraintLayout.LayoutParams
            layoutParams.bottomMargin = if (isSessionStarted) 0 else findViewById<BottomNavigationView>(R.id.nav_view).height
            findViewById<WebView>(R.id.webView).layoutParams = layoutParams
        }
    }

    override fun onBackToHomeClicked() {
        // Goes back to portrait and loads HOME on the UI thread, since this may be called from a
        // JSI thread.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        runOnUiThread { updatePage(Page.HOME) }
    }

    override fun downloadElearning(elearningId: String) {
        // Reads the e-learning details shown on the page, joined with '|'.
        val script =
            "document.getElementsByClassName('sc-iBPRYJ cRdoaC')[1].textContent + '|' + document.getElementsByClassName('sc-iBPRYJ cRdoaC')[5].textContent + '|' +  document.getElementsByClassName('sc-hKgILt eyLSzH')[0].textContent;"
        // Posted to the WebView because this is called from a JSI thread and evaluateJavascript
        // must run on the UI thread. The script depends on the page's element order: it reads the
        // second and sixth elements of one class and the first of another.
        findViewById<WebView>(R.id.webView).post {
            kotlin.run {
                // The result arrives as a JSON-encoded value, so a string comes back in quotes. It
                // is handed to returnDataFromJs unchanged.
                findViewById<WebView>(R.id.webView).evaluateJavascript("(function() { return $script; })();") {
                    returnDataFromJs(it, elearningId)
                }
            }
        }

        Log.d("!!!!", "downloadElearning $elearningId")
    }

    override fun onShowSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", packageName, null)
        intent.data = uri
        startActivity(intent)
    }

    override fun onShowOfflineContent() {
        OfflineContentDialogFragment.newInstance().show(supportFragmentManager, "OfflineContentDialogFragment")
    }

    override fun onElearningDetailsOpened(elearningId: String) {
    }

    /**
     * Each method runs on a thread owned by the WebView, not the main thread, and forwards to the
     * listener it was built with. Here that listener is this activity. onBackToLogin only logs.
     */
    class JSI(private val listener: JS) {
        @JavascriptInterface
        fun onShowOfflineContent() {
            listener.onShowOfflineContent()
            Log.d("!!!!", "onShowOfflineContent")
        }

        @JavascriptInterface
        fun onShowAppSettings() {
            listener.onShowSettings()
            Log.d("!!!!", "onShowAppSettings")
        }

        @JavascriptInterface
        fun onBackToLogin() {
            Log.d("!!!!", "onBackToLogin")
        }

        @JavascriptInterface
        fun downloadElearning(elearningId: String) {
            Log.d("!!!!", "downloadElearning $elearningId")
            listener.downloadElearning(elearningId)

        }

        @JavascriptInterface
        fun enterElearningDetails(elearningId: String) {
            Log.d("!!!!", "enterElearningDetails $elearningId")
            listener.onElearningDetailsOpened(elearningId)
        }

        @JavascriptInterface
        fun onElearningStarted() {
            // Start and finish of an e-learning map to session mode on and off.
            listener.onSessionStarted(true)
        }

        @JavascriptInterface
        fun onElearningFinished() {
            listener.onSessionStarted(false)
        }

        @JavascriptInterface
        fun onLoggedOut() {
            listener.onLogOutClicked()
        }

        @JavascriptInterface
        fun onSessionExpired() {
            listener.onSessionExpired()
        }

        @JavascriptInterface
        fun onBackToHomeClicked() {
            listener.onBackToHomeClicked()
        }
    }

    fun returnDataFromJs(res: String, elearningId: String) {
        // Runs in the evaluateJavascript callback on the UI thread. It passes the raw script
        // result and the id to the bottom sheet.
        CustomBottomSheetDialogFragment.newInstance(res, elearningId).show(supportFragmentManager, "CustomBottomSheetDialogFragment")
    }

    /**
     * Each entry's URL is built once, when the enum is first used, from Prefs.baseUrl at that
     * moment. In this class, route is read only for HOME, when building the INIT URL.
     */
    enum class Page(val url: String, val route: String) {
        INIT("${Prefs.baseUrl}OLP/nativeRedirect", "Redirect"),
        HOME("${Prefs.baseUrl}OLP/home", "Home_Ocean"),
        SEARCH("${Prefs.baseUrl}OLP/search", "Search_Ocean"),
        TASKS("${Prefs.baseUrl}OLP/requirements", "RequiredTasks_Ocean"),
        LIBRARY("${Prefs.baseUrl}OLP/library", "Library_Ocean"),
        PROFILE("${Prefs.baseUrl}OLP/profile", "Profile_Ocean");
    }
}
