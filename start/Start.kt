package start

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.garmetra.mobile.learning.Prefs
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standins.LearningPlatform
import standins.TimeServer
import kotlin.system.exitProcess

/**
 * The app as a user starts it here: the time server is started first, so that OceanTechApp's own
 * TrueTime start reaches it; Robolectric creates OceanTechApp from the manifest, the app is
 * pointed at the learning-platform stand-in through Prefs.baseUrl, and the launcher activity is
 * started and followed to the screen that opens, which is printed.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        Prefs.baseUrl = LearningPlatform.shared.baseUrl
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var screen: Activity? = null
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            screen = Robolectric.buildActivity(type, intent).setup().get()
            intent = settle { shadowOf(screen).nextStartedActivity }
        }
        println("Screen: ${screen!!.javaClass.name}")
        print(screen.window.decorView, "  ")
        println("Maintenance record: ${Prefs.maintenance}")
    }

    /** Runs the main looper for up to three seconds, until the answer is there. */
    private fun <T> settle(answer: () -> T?): T? {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            answer()?.let { return it }
            Thread.sleep(10)
        }
        return null
    }

    private fun print(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        val id = if (view.id == View.NO_ID) "" else view.resources.getResourceEntryName(view.id)
        when (view) {
            is EditText -> println("${indent}field \"${view.hint}\" = \"${view.text}\"")
            is Button -> println("$indent$id: button \"${view.text}\" ${if (view.isEnabled) "enabled" else "disabled"}")
            is TextView -> if (view.text.isNotEmpty()) println("$indent$id: \"${view.text}\"")
            is ViewGroup -> (0 until view.childCount).forEach { print(view.getChildAt(it), indent) }
        }
    }
}

fun main() {
    // The device's VM name, which libraries such as Retrofit read to find Android and its main thread.
    System.setProperty("java.vm.name", "Dalvik")
    TimeServer.start()
    val result = JUnitCore().run(Start::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
