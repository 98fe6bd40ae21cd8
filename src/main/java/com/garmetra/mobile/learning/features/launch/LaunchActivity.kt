/*
 * Routes app start to a screen based on stored preferences. launch() reads the saved JSON
 * credentials, and when they exist, the declaration is confirmed and the device is online, it asks
 * LoginViewModel to log in. The loginResult observer then opens MainActivity on success, or clears
 * Prefs and opens LoginActivity on failure. Offline, it opens MainActivity directly. With no saved
 * credentials or no confirmation, it opens LoginActivity.
 */
package com.garmetra.mobile.learning.features.launch

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.garmetra.mobile.learning.Prefs
import com.garmetra.mobile.learning.R
import com.garmetra.mobile.learning.features.login.ui.LoginActivity
import com.garmetra.mobile.learning.features.login.ui.LoginResult
import com.garmetra.mobile.learning.features.login.ui.LoginViewModel
import com.garmetra.mobile.learning.features.login.ui.LoginViewModelFactory
import com.garmetra.mobile.learning.features.main.MainActivity

import org.json.JSONObject

class LaunchActivity : AppCompatActivity() {

    private lateinit var loginViewModel: LoginViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launch)

        loginViewModel =
            ViewModelProviders.of(this, LoginViewModelFactory()).get(LoginViewModel::class.java)


        // Attached before launch() runs, so the result of the login that launch() triggers is
        // delivered here.
        loginViewModel.loginResult.observe(this@LaunchActivity, Observer<LoginResult> {
            val loginResult = it ?: return@Observer

            if (loginResult.success != null) {
                startActivity(Intent(this, MainActivity::class.java))
            } else {
                // Every failure is reported to LoginActivity as a network issue, whatever its
                // cause.
                Prefs.clear()
                startScreen(
                    Intent(
                        this@LaunchActivity.applicationContext,
                        LoginActivity::class.java
                    ).putExtra(
                        "error",
                        "Network issue"
                    )
                )
            }

            // Finishing after either branch keeps Back from returning to this screen.
            finish()
        })

        launch()
    }


    private fun isNetworkAvailable(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE)
                as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        return activeNetworkInfo != null && activeNetworkInfo.isConnected
    }

    private fun launch() {
        if (!Prefs.credentials.isNullOrBlank() && Prefs.isDeclarationConfirmed) {

            // JSONObject throws on malformed text and get throws when a key is absent, so the
            // stored credentials must hold all three keys.
            val json = JSONObject(Prefs.credentials)

            val customer = json.get("customer").toString()
            val userId = json.get("userId").toString()
            val password = json.get("password").toString()

            // If any of the three values is blank, no screen is opened.
            if (!customer.isNullOrBlank() && !userId.isNullOrBlank() && !password.isNullOrBlank()) {
                if (isNetworkAvailable()) {
                    loginViewModel.login(customer, userId, password)
                } else {
                    startActivity(Intent(this, MainActivity::class.java))
                }
            }
        } else {
            startScreen(Intent(this@LaunchActivity.applicationContext, LoginActivity::class.java))
        }
    }


    private fun startScreen(intent: Intent) {
        // NEW_TASK with CLEAR_TASK makes the target the root of a fresh task, removing this
        // activity and anything beneath it, and the zero transition skips the animation.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        overridePendingTransition(0, 0);
    }
}
