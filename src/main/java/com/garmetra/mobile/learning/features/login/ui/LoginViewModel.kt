/*
 * Holds the login form's field states and runs a chained sign-in whose outcome is published on
 * loginResult. login posts the company, user id and password as JSON. On an HTTP success it stores
 * the credentials and session token in Prefs and calls getUserInformation. For an account of type
 * 0 that stores the account JSON and declaration flag, then calls getConfiguration, which
 * publishes success only when the configuration's enabled flag is true. Each step sends
 * Prefs.token, which login sets first, so the order matters. A failing step ends the chain with a
 * LoginResult carrying an error text.
 */
package com.garmetra.mobile.learning.features.login.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.garmetra.mobile.learning.Prefs
import com.garmetra.mobile.learning.Result
import com.garmetra.mobile.learning.features.main.Factory
import com.garmetra.mobile.learning.features.main.LoginResponse
import com.garmetra.mobile.learning.features.main.custom.CustomTextInput

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginViewModel : ViewModel() {

    /**
     * Holds one LoginFormState object that the change handlers edit in place; it is seeded in init
     * so their safe calls have an object to edit.
     */
    private val loginForm = MutableLiveData<LoginFormState>()
    val loginFormState: LiveData<LoginFormState> = loginForm

    private val _loginResult = MutableLiveData<LoginResult>()
    val loginResult: LiveData<LoginResult> = _loginResult

    init {
        loginForm.value = LoginFormState()
    }

    private fun sdf() {

    }

    /**
     * Editing fields inside the held object does not notify observers, so after the edit the same
     * instance is assigned back to value, which dispatches it again.
     */
    private fun <T> MutableLiveData<T>.update(changes: (MutableLiveData<T>) -> Unit) {
        changes(this)
        this.value = this.value
    }

    private fun getplayer() {
        val url = Prefs.baseUrl + "RESOURCES/MobileApp/Configs/scorm-player.json"

        Factory.oceanApi.scormPlayer(url, Prefs.token).enqueue(object:
            Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                val networkResponse = Result.Success(call, response)
                val json = networkResponse.response.body()
                val content = json?.string().toString()
                if(!content.isBlank()) {
                }
            }
            override fun onFailure(call: Call<ResponseBody>, error: Throwable) {
                val networkResponse: Result<ResponseBody> = Result.Failure(call, error)
                if (networkResponse is Result.Success) {
                    val json = networkResponse.response.body()
                    val content = json?.string().toString()
                    if(!content.isBlank()) {
                    }
                }
            }
        })
    }

    /**
     * Requests the environment configuration with the stored token; this is the last step of the
     * login chain.
     */
    private fun getConfiguration() {
        val url = Prefs.baseUrl + "OLP/api/ocean/v1/proxy/environment/configuration"

        Factory.oceanApi.configuration(url, Prefs.token).enqueue(object:
            Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                val networkResponse = Result.Success(call, response)
                val json = networkResponse.response.body()
                // A null body becomes an empty string here, so it falls through to the else
                // branch.
                val content = json?.string().orEmpty()
                if(!content.isBlank()) {
                    // The permissions and general objects are parsed again from their string
                    // forms; a missing key or a non-boolean flag throws JSONException, which this
                    // callback does not catch.
                    val permissions = JSONObject(JSONObject(content).get("permissions").toString())
                    val general = JSONObject(permissions.get("general").toString())
                    val isEnabled = general.getBoolean("isOceanLearningPlatformEnabled")
                    if(isEnabled) {
                        // The raw configuration text is kept in Prefs, and the success result
                        // carries an empty display name.
                        Prefs.configuration = content
                        _loginResult.value = LoginResult(success = LoggedInUserView(displayName = ""))
                    } else {
                        _loginResult.value = LoginResult(error = "Unable to login. Your company do not subscribe to Ocean Learning Platform.")
                    }
                } else {
                    // An empty body clears everything in Prefs, including the token and
                    // credentials stored by login, so the next attempt starts again from login.
                    Prefs.clear()
                    _loginResult.value = LoginResult(error = "Network request failed: HTTP ${response.code()}")
                }
            }
            override fun onFailure(call: Call<ResponseBody>, error: Throwable) {
                // A transport failure is wrapped as Result.Failure; the else branch clears Prefs
                // and reports the throwable's localized message.
                when (val networkResponse: Result<ResponseBody> = Result.Failure(call, error)) {
                    is Result.Success -> {
                        val json = networkResponse.response.body()
                        val content = json?.string().toString()
                        if(!content.isBlank()) {
                            val permissions = JSONObject(JSONObject(content).get("permissions").toString())
                            val general = JSONObject(permissions.get("general").toString())
                            val isEnabled = general.getBoolean("isOceanLearningPlatformEnabled")
                            if(isEnabled) {
                                Prefs.configuration = content
                                _loginResult.value = LoginResult(success = LoggedInUserView(displayName = ""))
                            } else {
                                _loginResult.value = LoginResult(error = "Unable to login. Your company do not subscribe to Ocean Learning Platform.")
                            }
                        }
                    } else -> {
                    Prefs.clear()
                    _loginResult.value =
                        LoginResult(error = "Network request failed: ${(networkResponse as Result.Failure).error.localizedMessage}")
                    }
                }
            }
        })
    }

    /**
     * Fetches the account for the given id with the token that login stored; it succeeds only for
     * accounts of type 0.
     */
    private fun getUserInformation(id: String) {
        val url = Prefs.baseUrl + "OLP/api/ocean/v1/Accounts/GetAccount?id=" + id

        Factory.oceanApi.userInformation(url, Prefs.token).enqueue(object:
            Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                val networkResponse = Result.Success(call, response)
                val json = networkResponse.response.body()
                // Retrofit leaves body() null for non-2xx responses, so for example a 401 is
                // reported as "HTTP 401".
                if (json == null) {
                    _loginResult.value = LoginResult(error = "Network request failed: HTTP ${response.code()}")
                    return
                }
                val content = json.string()
                val jObject = JSONObject(content)
                // getInt throws JSONException if "type" is missing; any value other than 0 rejects
                // the login, and unlike getConfiguration this path leaves Prefs untouched.
                val type = jObject.getInt("type")

                if(type == 0) {
                    Prefs.isDeclarationConfirmed = jObject.getBoolean("isDeclarationConfirmed")
                    Prefs.userInformation = content
                    // The next step in the chain; the login result is published only once the
                    // configuration request answers.
                    getConfiguration()
                } else {
                    _loginResult.value =
                        LoginResult(error = "It is not allowed to log in to the App with this type of account.")
                }
            }
            override fun onFailure(call: Call<ResponseBody>, error: Throwable) {
                when (val networkResponse: Result<ResponseBody> = Result.Failure(call, error)) {
                    is Result.Success -> {
                        val json = networkResponse.response.body()
                        val content = json?.string().toString()
                        val jObject = JSONObject(content)
                        val type = jObject.getInt("type")

                        if(type == 0) {
                            Prefs.isDeclarationConfirmed = jObject.getBoolean("isDeclarationConfirmed")
                            Prefs.userInformation = content
                            getConfiguration()
                        } else {
                            _loginResult.value =
                                LoginResult(error = "It is not allowed to log in to the App with this type of account.")
                        }
                    } else -> {
                    // A transport failure here reports the throwable's message without clearing
                    // Prefs.
                    _loginResult.value =
                        LoginResult(error = "Network request failed: ${(networkResponse as Result.Failure).error.localizedMessage}")
                    }
                }
            }
        })
    }

    /**
     * Starts the sign-in chain; all three values are sent unchanged as the fields customer, userId
     * and password.
     */
    fun login(company: String, userId: String, password: String) {
        val jsonObject = JSONObject()
        jsonObject.put("customer", company)
        jsonObject.put("userId", userId)
        jsonObject.put("password", password)

        // The JSON text is sent with the media type application/json.
        val requestBody = jsonObject.toString().toRequestBody("application/json".toMediaTypeOrNull())

        val url = Prefs.baseUrl + "OLP/api/ocean/v1/proxy/Session/Authentication"

        Factory.oceanApi.loginAsync(url, requestBody).enqueue(object:
            Callback<LoginResponse> {
            override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                val networkResponse = Result.Success(call, response)
                // isSuccessful means a status code from 200 to 299.
                if(networkResponse.response.isSuccessful) {
                    // The same JSON text that was posted is saved, so it holds the password in the
                    // form it was sent.
                    Prefs.credentials = jsonObject.toString()
                    // If the body or its sessionToken is null, toString stores the text "null" as
                    // the token.
                    Prefs.token = networkResponse.response.body()?.sessionToken.toString()
                    // The user id typed at login is used as the account id for the next request.
                    getUserInformation(userId)
                } else {
                    val errorBody = networkResponse.response.errorBody()?.string().toString()
                    // Takes the "error" field from the JSON error body; a non-JSON body or a
                    // missing field throws JSONException and falls back to the status code, for
                    // example "HTTP 403".
                    val error = try { JSONObject(errorBody).get("error") } catch (e: JSONException) { "HTTP ${response.code()}" }
                    _loginResult.value = LoginResult(error = "Network request failed: $error")
                }
            }
            // Called when no HTTP response arrived; the else branch reports the throwable's
            // localized message.
            override fun onFailure(call: Call<LoginResponse>, error: Throwable) {
                when (val networkResponse: Result<LoginResponse> = Result.Failure(call, error)) {
                    is Result.Success -> {
                        if(networkResponse.response.isSuccessful) {
                            Prefs.credentials = jsonObject.toString()
                            Prefs.token = networkResponse.response.body()?.sessionToken.toString()
                            getUserInformation(userId)
                        } else {
                            val jErrorBody = JSONObject(networkResponse.response.errorBody()?.string().toString())
                            _loginResult.value = LoginResult(error = "Network request failed: ${jErrorBody.get("error")}")
                        }
                    }
                    else -> { _loginResult.value = LoginResult(error = "Network request failed: ${(networkResponse as Result.Failure).error.localizedMessage}") }
                }
            }
        })
    }

    /**
     * Each change handler replaces one field's state and then notifies observers through update.
     */
    fun companyChanged(state: CustomTextInput.State) {
        loginForm.update{
            it.value?.companyState = state
        }
    }

    fun userIdChanged(state: CustomTextInput.State) {
        loginForm.update{
            it.value?.userIdState = state
        }
    }

    fun passwordChanged(state: CustomTextInput.State) {
        loginForm.update{
            it.value?.passState = state
        }
    }
}
