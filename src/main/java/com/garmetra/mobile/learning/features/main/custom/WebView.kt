/*
 * Shows one of four in-app pages in a WebView, chosen by the text of an intent extra, and runs one
 * confirm button whose action depends on that page. The companion show() writes the chosen Type's
 * value under the class name. onCreate matches that value back to a Type, stores it in
 * currentType, sets which controls and title are visible, and loads the content: a bundled asset,
 * the server's forgot-password page, or declaration HTML fetched from the server. The confirm
 * click handler reads currentType later. On the privacy page it posts the user's id and, on
 * success, restarts MainActivity in a fresh task; on login help it opens this screen again as the
 * password request page.
 */
package com.garmetra.mobile.learning.features.main.custom

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.garmetra.mobile.learning.Prefs
import com.garmetra.mobile.learning.R
import com.garmetra.mobile.learning.Result
import com.garmetra.mobile.learning.features.main.Factory
import com.garmetra.mobile.learning.features.main.MainActivity
import com.garmetra.mobile.learning.features.main.Privacy

import java.io.BufferedReader
import java.io.InputStreamReader

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WebView : AppCompatActivity() {

    /**
     * Each value is both the toolbar title and the extra text that selects the page, because
     * onCreate compares strings, not enum names. Changing a value therefore changes the title and
     * which extra is accepted, while show() and onCreate stay in step because both use value.
     */
    enum class Type(val value: String) {
        REQUEST("Request Password"),
        HELP("Login Help"),
        PRIVACY("Privacy Policy"),
        CREDITS("Credits"),
        NONE("")
    }

    /**
     * Set once in onCreate and read only by the confirm click listener. If no branch matches it
     * stays NONE, and the click does nothing.
     */
    var currentType = Type.NONE
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        val webView = findViewById<android.webkit.WebView>(R.id.webView)
        // Read before the settings block, so the suffix is appended to the platform default agent
        // string.
        val userAgent = webView.settings.userAgentString
        webView.settings.run {
            javaScriptEnabled = true
            loadWithOverviewMode = true
            builtInZoomControls = false
            allowFileAccess = true
            javaScriptCanOpenWindowsAutomatically = false
            setSupportMultipleWindows(false)
            setSupportZoom(false)
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            userAgentString = "$userAgent SeagullApp"
        }
        webView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        webView.isHorizontalScrollBarEnabled = false
        webView.isScrollContainer = false
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        // The toolbar's up arrow behaves exactly like the system back button.
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }
        // The extras bundle must exist, or !! throws; show() always supplies it. The key is the
        // class name, the same key show() writes, and any value matching no branch finishes the
        // activity.
        intent.extras!!.getString(javaClass.name, "").let {
            when (it) {
                Type.CREDITS.value -> {
                    currentType = Type.CREDITS
                    // Credits hides both the request block and the checkbox, so the confirm button
                    // is the only control left.
                    findViewById<LinearLayout>(R.id.requestPass).visibility = View.GONE
                    findViewById<CheckBox>(R.id.agreeCheck).visibility = View.GONE
                    supportActionBar?.title = it
                    showHtml("credits.html")
                }
                Type.REQUEST.value -> {
                    currentType = Type.REQUEST
                    findViewById<CheckBox>(R.id.agreeCheck).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.requestPass).visibility = View.GONE
                    supportActionBar?.title = it
                    // This is the only page loaded from the network by URL, built by appending a
                    // fixed path to Prefs.baseUrl.
                    findViewById<android.webkit.WebView>(R.id.webView).loadUrl(Prefs.baseUrl + "OLP/auth/forgot-password")
                }
                Type.HELP.value -> {
                    currentType = Type.HELP
                    findViewById<CheckBox>(R.id.agreeCheck).visibility = View.GONE
                    // Login help shows the request block and relabels confirm. The click handler
                    // maps HELP to opening this screen as REQUEST.
                    findViewById<LinearLayout>(R.id.requestPass).visibility = View.VISIBLE
                    supportActionBar?.title = it
                    findViewById<Button>(R.id.confirm).text = "Request new password"
                    showHtml("loginhelp.html")
                }
                Type.PRIVACY.value -> {
                    currentType = Type.PRIVACY
                    findViewById<CheckBox>(R.id.agreeCheck).visibility = View.VISIBLE
                    // The privacy page starts with confirm disabled; only the checkbox listener
                    // below can enable it.
                    findViewById<Button>(R.id.confirm).isEnabled = false
                    supportActionBar?.title = it
                    fetchPrivacy()
                }
                else -> finish()
            }
        }
        // Keeps the button's enabled state equal to the checked state and swaps its colors to
        // match. Unchecked uses the same greyLight/skyBlue look set as the initial state below.
        findViewById<CheckBox>(R.id.agreeCheck).setOnCheckedChangeListener { _, isChecked ->
            findViewById<Button>(R.id.confirm).isEnabled = isChecked
            if (isChecked) {
                findViewById<Button>(R.id.confirm)
                    .setTextColor(ContextCompat.getColor(this@WebView, R.color.white))
                findViewById<Button>(R.id.confirm)
                    .setBackgroundColor(
                        ContextCompat.getColor(
                            this@WebView,
                            R.color.oceanLight
                        )
                    )
            } else {
                findViewById<Button>(R.id.confirm)
                    .setTextColor(ContextCompat.getColor(this@WebView, R.color.greyLight))
                findViewById<Button>(R.id.confirm)
                    .setBackgroundColor(ContextCompat.getColor(this@WebView, R.color.skyBlue))
            }
        }
        // These initial colors apply to every page type, not just privacy, and give the button its
        // unchecked look.
        findViewById<Button>(R.id.confirm).setTextColor(
            ContextCompat.getColor(
                this@WebView,
                R.color.greyLight
            )
        )
        findViewById<Button>(R.id.confirm).setBackgroundColor(
            ContextCompat.getColor(
                this@WebView,
                R.color.skyBlue
            )
        )
        findViewById<Button>(R.id.confirm).setOnClickListener {
            when (currentType) {
                Type.PRIVACY -> {
                    // Prefs.credentials must hold a JSON object with a userId field, or
                    // JSONObject/get throws JSONException on the main thread. The id is sent as a
                    // string even when numeric, e.g. 42 becomes {"id":"42"}.
                    val user = JSONObject(Prefs.credentials)
                    val json = JSONObject()
                    json.put("id", user.get("userId").toString())
                    Factory.oceanApi.privacyConfirmation(
                        Prefs.baseUrl + "OLP/api/ocean/v1/Accounts/ConfirmEndUserDeclaration",
                        json.toString().toRequestBody("application/json".toMediaTypeOrNull()),
                        Prefs.token
                    ).enqueue(object : Callback<ResponseBody> {
                        // Retrofit on Android delivers callbacks on the main thread, so views and
                        // activity starts can be used directly here.
                        override fun onResponse(
                            call: Call<ResponseBody>,
                            response: Response<ResponseBody>
                        ) {
                            Result.Success(call, response)
                                .let {
                                    if (it.response.isSuccessful) {
                                        // Stored before navigating, so MainActivity can already
                                        // read the confirmed state.
                                        Prefs.isDeclarationConfirmed = true
                                        // NEW_TASK together with CLEAR_TASK removes every activity
                                        // in the task, including this one, so back cannot return
                                        // to the declaration.
                                        Intent(this@WebView, MainActivity::class.java).also {
                                            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                            it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                            it.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                                            startActivity(it)
                                            // Zero enter and exit animations make the switch to
                                            // MainActivity immediate.
                                            overridePendingTransition(0, 0)
                                            return
                                        }
                                    } else {
                                        // A non-2xx reply stores nothing and leaves the checkbox
                                        // checked, so the user can tap confirm again.
                                        Toast.makeText(
                                            this@WebView,
                                            "Error occurred!",
                                            Toast.LENGTH_SHORT
                                        ).show()
                                        return
                                    }
                                }
                        }

                        // Covers network or conversion failures; the toast shows the throwable's
                        // localized message.
                        override fun onFailure(call: Call<ResponseBody>, error: Throwable) {
                            Result.Failure<ResponseBody>(call, error)
                                .let {
                                    Toast.makeText(
                                        this@WebView,
                                        error.localizedMessage,
                                        Toast.LENGTH_SHORT
                                    )
                                        .show()
                                }
                        }
                    })
                }
                Type.HELP -> {
                    // Starts a new instance on top, so this help screen stays in the back stack
                    // beneath the request page.
                    show(this, Type.REQUEST)
                }
                else -> {
                }
            }
        }
    }


    /**
     * pauseTimers pauses JavaScript timers for every WebView in the process, not just this one,
     * which is why onResume must call resumeTimers.
     */
    override fun onPause() {
        findViewById<android.webkit.WebView>(R.id.webView).onPause()
        findViewById<android.webkit.WebView>(R.id.webView).pauseTimers()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        findViewById<android.webkit.WebView>(R.id.webView).resumeTimers()
        findViewById<android.webkit.WebView>(R.id.webView).onResume()
    }

    /**
     * The WebView is destroyed before super, and it must not be used after this call.
     */
    override fun onDestroy() {
        findViewById<android.webkit.WebView>(R.id.webView).destroy()
        super.onDestroy()
    }

    /**
     * readLine strips line terminators, so each line gets "\n" re-added to keep the text as
     * written. The HTML is then loaded with no base URL.
     */
    private fun showHtml(asset: String) {
        try {
            assets.open(asset).use {
                val reader = BufferedReader(InputStreamReader(it))
                val builder = StringBuilder()
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    builder.append(line)
                    builder.append("\n")
                }
                builder.toString().let {
                    findViewById<android.webkit.WebView>(R.id.webView).loadDataWithBaseURL(
                        null,
                        it,
                        "text/html",
                        "UTF-8",
                        null
                    )
                }
            }
        } catch (e: Exception) {
            // A missing asset or read error is only logged, and the page stays blank; the activity
            // stays open.
            Log.e("Tag", "Load assets/page.html", e)
        }
    }

    /**
     * Requests the declaration with the stored token. The reply's endUserDeclarationText is
     * rendered as HTML, and the checkbox can then enable confirm.
     */
    private fun fetchPrivacy() {
        Factory.oceanApi.fetchPrivacy(
            Prefs.baseUrl + "OLP/api/ocean/v1/Accounts/GetEndUserDeclaration",
            Prefs.token
        ).enqueue(object : Callback<Privacy> {
            // Hides the checkbox, so the still-disabled confirm button can never be enabled, and
            // shows the error message.
            override fun onFailure(call: Call<Privacy>, error: Throwable) {
                val result: Result<Privacy> = Result.Failure(call, error)
                result
                    .let {
                        if (it is Result.Success) {
                            it.response.body()?.let {
                                findViewById<android.webkit.WebView>(R.id.webView)
                                    .loadDataWithBaseURL(
                                        null,
                                        it.endUserDeclarationText,
                                        "text/html",
                                        "UTF-8",
                                        null
                                    )
                            }
                        } else {
                            findViewById<CheckBox>(R.id.agreeCheck).visibility = View.GONE
                            Toast.makeText(this@WebView, error.localizedMessage, Toast.LENGTH_SHORT).show()
                        }
                    }
            }

            // Retrofit gives a null body for non-2xx responses: the error is shown and the checkbox
            // hidden, as for a failed request.
            override fun onResponse(call: Call<Privacy>, response: Response<Privacy>) {
                // A non-null body is rendered at once.
                Result.Success(call, response)
                    .response.body().let {
                        it?.let {
                            findViewById<android.webkit.WebView>(R.id.webView).loadDataWithBaseURL(
                                null,
                                it.endUserDeclarationText,
                                "text/html",
                                "UTF-8",
                                null
                            )
                            // The early return skips the error handling below, so it runs only
                            // when there was no body.
                            return
                        }
                    }
                findViewById<CheckBox>(R.id.agreeCheck).visibility = View.GONE
                Toast.makeText(this@WebView, "Error occurred!", Toast.LENGTH_SHORT).show()
            }
        })
    }

    companion object {
        /**
         * Passes type.value, not the enum, under the class name for onCreate to match. NONE
         * matches no branch there, so a screen opened with it finishes at once.
         */
        fun show(context: Context, type: Type) {
            Intent(context, WebView::class.java).run {
                putExtra(WebView::class.java.name, type.value)
                context.startActivity(this)
            }
        }
    }
}
