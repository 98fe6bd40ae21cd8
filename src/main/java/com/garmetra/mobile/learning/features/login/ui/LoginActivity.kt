/*
 * Runs the login screen: each input's validation state goes to LoginViewModel, and its form state
 * enables login only when all fields are valid and maintenanceInProgress is false. Clicking login
 * shows a spinner and calls login; the result observer hides it and either opens MainActivity,
 * shows the privacy WebView, or shows the error. Every onStart fetches maintenance status from
 * Prefs.baseUrl, stores it in Prefs and may show notices and disable login, so the network
 * callback and the form observer share maintenanceInProgress. A long press on the logo rewrites
 * Prefs.baseUrl, which the next maintenance check uses.
 */
package com.garmetra.mobile.learning.features.login.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.garmetra.mobile.learning.Prefs
import com.garmetra.mobile.learning.R
import com.garmetra.mobile.learning.features.main.Factory
import com.garmetra.mobile.learning.features.main.MainActivity
import com.garmetra.mobile.learning.features.main.Maintenance
import com.garmetra.mobile.learning.features.main.custom.CustomTextInput
import com.garmetra.mobile.learning.features.main.custom.WebView
import kotlinx.android.synthetic.main.activity_login.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginActivity : AppCompatActivity()
{
    private lateinit var loginViewModel: LoginViewModel
    /**
     * Set only by the maintenance response and read by the form-state observer, so a later field
     * edit cannot re-enable login while it is true.
     */
    private var maintenanceInProgress = false

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // Built through LoginViewModelFactory and scoped to this activity, so the same view model
        // and its observed data survive configuration changes.
        loginViewModel = ViewModelProviders.of(this@LoginActivity, LoginViewModelFactory()).get(LoginViewModel::class.java)

        // Observe data changing in viewModel
        loginViewModel.loginFormState.observe(
            this@LoginActivity,
            Observer {
                val loginState = it ?: return@Observer
                // Runs on every field change. Login stays disabled while the last maintenance check
                // found maintenance in progress.
                login.isEnabled = loginState.isDataValid() && !maintenanceInProgress
                errorLabel.hide()
            })

        loginViewModel.loginResult.observe(
            this@LoginActivity,
            Observer {
                val loginResult = it ?: return@Observer
                loading.clearAnimation()
                loading.visibility = View.GONE
                if (loginResult.success != null) {
                    // When login succeeds but the declaration is not yet confirmed, the privacy
                    // page is shown and this activity stays open instead of finishing.
                    if (Prefs.isDeclarationConfirmed)
                    {
                        startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                        finish()
                    }
                    else
                    {
                        WebView.show(this,WebView.Type.PRIVACY)
                    }
                }
                else
                {
                    // A result with no success must carry an error; if both are null the !!
                    // throws.
                    errorLabel.onError(loginResult.error!!)
                }
            })

        // Posted, so that it comes after the form state's first emission, which hides error labels.
        intent.getStringExtra("error")?.let { errorLabel.post { errorLabel.onError(it) } }

        // Set data changing
        inputCompany.addOnDataChangedListener(object : CustomTextInput.OnStateChanged {
            override fun onStateChanged(state: CustomTextInput.State) { loginViewModel.companyChanged(state) }})

        inputUserId.addOnDataChangedListener(object : CustomTextInput.OnStateChanged {
            override fun onStateChanged(state: CustomTextInput.State) { loginViewModel.userIdChanged(state) }})

        inputPassword.addOnDataChangedListener(object : CustomTextInput.OnStateChanged {
            override fun onStateChanged(state: CustomTextInput.State) { loginViewModel.passwordChanged(state) }})

        // Returning false leaves the long press unconsumed after the toast is shown.
        poweredBy.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View?): Boolean {
                Toast.makeText(this@LoginActivity, "1.0.46", Toast.LENGTH_SHORT).show()
                return false
            }
        })

        // Login button clicked
        login.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The spinner stays visible until the loginResult observer hides it and clears its
                // animation.
                loading.visibility = View.VISIBLE
                val rotation = AnimationUtils.loadAnimation(this@LoginActivity,R.anim.anim_bounce)
                loading.postDelayed(object : Runnable { override fun run() { loading.startAnimation(rotation) } }, 0)
                loginViewModel.login(inputCompany.value, inputUserId.value, inputPassword.value)
            }
        })

        forgotPass.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                WebView.show(this@LoginActivity,WebView.Type.HELP)
            } })

        logo.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View?): Boolean {
                val builder: AlertDialog.Builder = AlertDialog.Builder(this@LoginActivity)
                builder.setTitle("Choose an server")
                val urls = arrayOf("https://demo-server.example/","https://cdn-server.example/")

                // The chosen URL is stored in Prefs and only affects requests that read
                // Prefs.baseUrl afterwards, such as the next onStart maintenance check.
                builder.setItems(urls) { dialog, which -> Prefs.baseUrl = urls[which]
                    Toast.makeText(this@LoginActivity, Prefs.baseUrl, Toast.LENGTH_SHORT).show() }
                val dialog: AlertDialog = builder.create()
                dialog.show()

                return false
            }
        })
    } // onCreate

    // Check maintenance, set animation
    override fun onStart() {
        super.onStart()
        // Plain concatenation, so Prefs.baseUrl must end with a slash; both logo-menu choices do,
        // giving for example the first one followed by STA40/maintenance/status.
        val baseRequestURL = Prefs.baseUrl + "STA40/maintenance/status"
        Factory.oceanApi.fetchMaintenance(baseRequestURL).enqueue(object : Callback<Maintenance> {
            override fun onFailure(call: Call<Maintenance>, error: Throwable) {
                // On a network failure an empty Maintenance is stored, and maintenanceInProgress
                // keeps whatever value it had.
                Prefs.maintenance = Maintenance()
            }

            override fun onResponse(call: Call<Maintenance>, response: Response<Maintenance>) {
                // A null body leaves both Prefs and the login button unchanged.
                val maintenance = response.body() ?: return
                Prefs.maintenance = maintenance
                val saved = Prefs.maintenance ?: return
                if (saved.isMaintenancePlanned()) errorLabel.onMaintenance(maintenance.preMaintenanceMessage)
                // Reassigned on every successful check, so a later response reporting no
                // maintenance clears it; the button itself is re-enabled only by the next
                // form-state emission.
                maintenanceInProgress = saved.isMaintenanceEnabled()
                if (maintenanceInProgress) {
                    errorLabel.onMaintenance(maintenance.maintenanceInProgressMessage)
                    login.isEnabled = false
                }
            }
        })

        val delay = 0L
        val animation = AnimationUtils.loadAnimation(this,R.anim.anim)
        // Each view starts the same animation one millisecond after the previous one: delays 0, 1,
        // 2 and 3 ms for company, user ID, password and login.
        inputCompany.postDelayed(object : Runnable { override fun run() { inputCompany.startAnimation(animation) } }, delay)
        inputUserId.postDelayed(object : Runnable { override fun run() { inputUserId.startAnimation(animation) } }, delay+1)
        inputPassword.postDelayed(object : Runnable { override fun run() { inputPassword.startAnimation(animation) } }, delay+2)
        login.postDelayed(object : Runnable { override fun run() { login.startAnimation(animation) } }, delay+3)
    }
}
