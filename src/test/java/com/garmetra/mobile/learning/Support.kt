package com.garmetra.mobile.learning

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import com.garmetra.mobile.learning.features.login.ui.LoginActivity
import com.garmetra.mobile.learning.features.main.MainActivity
import com.garmetra.mobile.learning.features.main.custom.CustomTextInput
import kotlinx.android.synthetic.main.activity_login.*
import kotlinx.android.synthetic.main.view_custom_text_input.view.*
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standins.LearningPlatform
import java.net.ServerSocket
import java.time.Duration

val platform: LearningPlatform get() = LearningPlatform.shared

/** The platform stand-in as its data file has it, and the app pointed at it. */
fun onPlatform() {
    platform.reset()
    Prefs.baseUrl = platform.baseUrl
}

/** Runs the main looper until the answer is there, for up to five seconds. */
fun <T> settle(answer: () -> T?): T {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        answer()?.let { return it }
        Thread.sleep(10)
    }
    fail("Nothing came within five seconds")
    throw IllegalStateException()
}

fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T =
    Robolectric.buildActivity(type, intent ?: Intent(RuntimeEnvironment.getApplication(), type)).setup().get()

/** Types into the field as a user does: the field checks itself a second after the last key. */
fun CustomTextInput.type(text: String) {
    inputEditText.setText(text)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
}

/** The activity that the given one started next, after the main looper has run. */
fun startedBy(activity: Activity): Intent = settle { shadowOf(activity).nextStartedActivity }

/** Fills the login form and logs in; returns the login screen once its spinner has stopped. */
fun submitLogin(company: String, userId: String, password: String): LoginActivity {
    val login = start(LoginActivity::class.java)
    login.inputCompany.type(company)
    login.inputUserId.type(userId)
    login.inputPassword.type(password)
    login.login.performClick()
    settle { login.takeIf { it.loading.visibility == View.GONE } }
    return login
}

/** Logs in on the stand-in; returns the screen that the login opened. */
fun logIn(company: String, userId: String, password: String): Intent = startedBy(submitLogin(company, userId, password))

/** The main screen after a login on the stand-in, told that it is connected, as a device tells it. */
fun mainScreen(): MainActivity {
    val main = start(MainActivity::class.java, logIn("northwind", "anna", "sea-breeze"))
    connectivityChanged()
    return main
}

fun connectivityChanged() {
    RuntimeEnvironment.getApplication().sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
    shadowOf(Looper.getMainLooper()).idle()
}

/** A base URL where nothing answers: a port of this machine that was free a moment ago. */
fun unreachable(): String = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"
