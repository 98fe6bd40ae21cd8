/*
 * Exercises the login form on its own, with the platform reset and a fresh LoginActivity before
 * each test. Typing goes through the type helper, which idles the looper for a second so each
 * field runs its own check. The tests then read the field's visible error and icon, or the state
 * of the login button. Long presses on the logo and on the powered-by text open the server choice
 * and the version toast.
 */
package com.garmetra.mobile.learning.features.login.ui

import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import com.garmetra.mobile.learning.Prefs
import com.garmetra.mobile.learning.R
import com.garmetra.mobile.learning.features.main.custom.CustomTextInput
import com.garmetra.mobile.learning.onPlatform
import com.garmetra.mobile.learning.start
import com.garmetra.mobile.learning.type
import kotlinx.android.synthetic.main.activity_login.*
import kotlinx.android.synthetic.main.view_custom_text_input.view.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The login form, and the server choice and version. */
@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private lateinit var screen: LoginActivity

    @Before
    fun setUp() {
        onPlatform()
        screen = start(LoginActivity::class.java)
    }

    /**
     * The drawable resource the field's icon was created from, read through Robolectric's shadow,
     * so it can be compared with R.drawable ids.
     */
    private fun CustomTextInput.icon() = shadowOf((image as ImageView).drawable).createdFromResId

    /**
     * The error text only while its label is visible; a hidden label yields null.
     */
    private fun CustomTextInput.error() = errorLabel.takeIf { it.visibility == View.VISIBLE }?.text?.toString()

    @Test
    fun eachFieldChecksItself() {
        // Text is typed and then erased, so the empty check runs on a field that has been edited.
        screen.inputCompany.type("x")
        screen.inputCompany.type("")
        assertEquals("Company must not be empty", screen.inputCompany.error())
        assertEquals(R.drawable.ic_error, screen.inputCompany.icon())

        // A value with an at sign but no dot-separated domain is refused; the same value with a
        // domain ending passes and shows the correct icon.
        screen.inputUserId.type("anna@northwind")
        assertEquals("User ID is not a valid e-mail address", screen.inputUserId.error())
        screen.inputUserId.type("anna@northwind.example")
        assertEquals(null, screen.inputUserId.error())
        assertEquals(R.drawable.ic_correct, screen.inputUserId.icon())

        screen.inputCompany.type("northwind")
        assertEquals(null, screen.inputCompany.error())
        assertEquals(R.drawable.ic_correct, screen.inputCompany.icon())
        // The password field was never typed into, so it keeps its own password icon rather than a
        // correct or error one.
        assertEquals(R.drawable.ic_password, screen.inputPassword.icon())
    }

    @Test
    fun loginIsEnabledOnlyWhileAllThreeAreCorrect() {
        assertFalse(screen.login.isEnabled)
        screen.inputCompany.type("northwind")
        // A user ID without an at sign is accepted here. Only once an at sign appears without a
        // full address does the e-mail rule fail, as the last step shows.
        screen.inputUserId.type("anna")
        assertFalse(screen.login.isEnabled)
        screen.inputPassword.type("sea-breeze")
        assertTrue(screen.login.isEnabled)
        screen.inputUserId.type("anna@")
        // A single field turning invalid disables the button again, even after all three were
        // correct.
        assertFalse(screen.login.isEnabled)
    }

    @Test
    fun onlyThePasswordIsMasked() {
        assertTrue(screen.inputPassword.inputEditText.transformationMethod is PasswordTransformationMethod)
        assertFalse(screen.inputCompany.inputEditText.transformationMethod is PasswordTransformationMethod)
    }

    @Test
    fun longPressOnTheLogoChoosesTheServer() {
        screen.logo.performLongClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The server list has two entries. Picking index 1 and then index 0 shows that each choice
        // writes its own base URL into Prefs.
        assertEquals(2, dialog.listView.adapter.count)
        dialog.listView.performItemClick(null, 1, 1)
        assertEquals("https://cdn-server.example/", Prefs.baseUrl)
        dialog.listView.performItemClick(null, 0, 0)
        assertEquals("https://demo-server.example/", Prefs.baseUrl)
    }

    @Test
    fun longPressOnPoweredByShowsTheVersion() {
        screen.poweredBy.performLongClick()
        // The toast shows the app's version name, which this test pins to an exact value.
        assertEquals("1.0.46", ShadowToast.getTextOfLatestToast())
    }
}
