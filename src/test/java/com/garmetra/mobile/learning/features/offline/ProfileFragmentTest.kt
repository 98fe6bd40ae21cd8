/*
 * Drives MainActivity under Robolectric through its offline mode. Each test starts from the
 * activity that setUp builds. It then does one of three things: swaps the shadowed active network
 * and calls connectivityChanged, opens the storage sheet through the rate view, or navigates the
 * NavHostFragment held in the offline container. It asserts on view visibility, texts, the latest
 * toast and the web view's last loaded URL.
 */
package com.garmetra.mobile.learning.features.offline

import android.net.ConnectivityManager
import android.os.Environment
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import com.garmetra.mobile.learning.Prefs
import com.garmetra.mobile.learning.R
import com.garmetra.mobile.learning.connectivityChanged
import com.garmetra.mobile.learning.features.main.MainActivity
import com.garmetra.mobile.learning.mainScreen
import com.garmetra.mobile.learning.onPlatform
import com.garmetra.mobile.learning.settle
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast

/** Offline mode with its profile and the storage sheet. */
@RunWith(RobolectricTestRunner::class)
class ProfileFragmentTest {
    private lateinit var main: MainActivity
    private lateinit var connectivity: ConnectivityManager

    @Before
    fun setUp() {
        onPlatform()
        main = mainScreen()
        // Tests swap the active network through this manager's shadow.
        connectivity = main.getSystemService(ConnectivityManager::class.java)
    }

    private fun text(id: Int) = main.findViewById<TextView>(id).text.toString()

    /**
     * The order is offline container, bottom navigation, web view. Offline mode expects VISIBLE,
     * GONE, GONE and online mode the reverse.
     */
    private fun visibility() = listOf(main.offline, main.nav_view, main.webView).map { it.visibility }

    /**
     * The click only starts showing the sheet. The lambda gives null until a fragment tagged
     * OfflineContentDialogFragment.TAG is found and has a view.
     */
    private fun storageSheet(): View {
        main.findViewById<View>(R.id.rate).performClick()
        return settle { main.supportFragmentManager.findFragmentByTag(OfflineContentDialogFragment.TAG)?.view }
    }

    @Test
    fun losingTheConnectionShowsTheProfileAndReconnectingReloads() {
        // Kept so that reconnecting restores the very network info the activity started with.
        val online = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        connectivityChanged()
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE), visibility())
        assertEquals("Anna Berg", text(R.id.name))
        assertEquals("Id: anna.berg\nStatus: active", text(R.id.info))
        assertEquals("v2.0.2.8", text(R.id.buildInfo))

        main.findViewById<View>(R.id.logout).performClick()
        assertEquals("Please obtain internet connection in order to be able to log out.", ShadowToast.getTextOfLatestToast())
        // Logging out while offline must leave the stored token in place.
        assertTrue(Prefs.token.isNotEmpty())

        shadowOf(connectivity).setActiveNetworkInfo(online)
        // Loading a neutral page first means a nativeRedirect URL can only come from the reload
        // that reconnecting triggers, not from an earlier load.
        main.webView.loadUrl("about:blank")
        connectivityChanged()
        assertEquals(listOf(View.GONE, View.VISIBLE, View.VISIBLE), visibility())
        assertTrue(shadowOf(main.webView).lastLoadedUrl.contains("nativeRedirect"))
    }

    @Test
    fun theStorageSheetShowsTheDiskInUse() {
        // The shadow's blocks are 4096 bytes. So 262144 blocks give 1 GiB and 65536 free blocks
        // give 256 MiB. The disk in use is (262144 − 65536) / 262144 = 75 %.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 65536, 65536)
        val sheet = storageSheet()
        assertEquals(75, sheet.findViewById<ProgressBar>(R.id.progressBar).progress)
        assertEquals("256 Mb free of 1 Gb total diskspace", sheet.findViewById<TextView>(R.id.progressLabel).text.toString())
    }

    @Test
    fun theOfflineGraphLeadsToTheOfflineContent() {
        val host = main.supportFragmentManager.findFragmentById(R.id.offline) as NavHostFragment
        host.navController.navigate(ProfileFragmentDirections.actionGoDetails())
        // The !! turns a graph with no current destination into a NullPointerException, so that
        // case fails the test.
        assertEquals(R.id.offlineContentFragment, host.navController.currentDestination!!.id)
    }
}
