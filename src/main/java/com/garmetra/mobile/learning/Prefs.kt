/*
 * Singleton store that keeps app state in EncryptedSharedPreferences, with keys encrypted by
 * AES256-SIV and values by AES256-GCM under a master key from MasterKeys. Each property reads and
 * writes one key straight through the preferences, so nothing is cached in memory. init must run
 * first, which OceanTechApp does in onCreate.
 */
package com.garmetra.mobile.learning

import android.content.Context
import android.content.SharedPreferences
import android.util.ArraySet
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import com.garmetra.mobile.learning.features.main.Factory
import com.garmetra.mobile.learning.features.main.Maintenance

/**
 * Responsible for Application storage.
 */
object Prefs {
    /**
     * Each key is paired with the default returned when nothing is stored.
     */
    private val maintenanceKey = "maintenance" to ""
    private val credentialsKey = "credentials" to ""
    private val tokenKey = "token" to ""
    private val cookiesKey = "cookies" to ArraySet<String>()
    private val baseUrlKey = "url" to ""
    private val systemInformationKey = "systemInformation" to ""
    private val userInformationKey = "userInformation" to ""
    private val configurationKey = "configuration" to ""
    private val declarationKey = "isDeclarationConfirmed" to false

    private lateinit var preferences: SharedPreferences

    fun init(context: Context) {
        val masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
        // The "v1" file name fixes where data lives, so changing it makes all earlier stored
        // values unreachable.
        preferences = EncryptedSharedPreferences.create(
                "v1",
                masterKey,
                context,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    /**
     * apply writes asynchronously, so a set value is visible to later reads at once but may not be
     * on disk yet.
     */
    private fun edit(operation: (SharedPreferences.Editor) -> Unit) {
        with (preferences.edit()) {
            operation(this)
            apply()
        }
    }

    /**
     * Logs the session out by blanking four values, while the base URL, system information,
     * maintenance, cookies and declaration flag are kept.
     */
    fun clear() {
        configuration = ""
        userInformation = ""
        credentials = ""
        token = ""
    }

    var isDeclarationConfirmed: Boolean
        get() = preferences.getBoolean(declarationKey.first, declarationKey.second)
        set(value) = edit { it.putBoolean(declarationKey.first, value) }

    var configuration: String
        get() = preferences.getString(configurationKey.first, configurationKey.second).toString()
        set(value) = edit { it.putString(configurationKey.first, value) }

    var userInformation: String
        get() = preferences.getString(userInformationKey.first, userInformationKey.second).toString()
        set(value) = edit { it.putString(userInformationKey.first, value) }

    var systemInformation: String
        get() = preferences.getString(systemInformationKey.first, systemInformationKey.second).toString()
        set(value) = edit { it.putString(systemInformationKey.first, value) }

    /**
     * An empty or blank stored URL falls back to the built-in CDN address.
     */
    var baseUrl: String
        get() = preferences.getString(baseUrlKey.first, baseUrlKey.second).toString().takeUnless { it.isBlank() } ?: "https://learning-cdn.example/"
        set(value) = edit { it.putString(baseUrlKey.first, value) }

    /**
     * An empty stored string parses to null in Gson, so this reads null until a value is saved.
     */
    var maintenance: Maintenance?
        get() = preferences.getString(maintenanceKey.first, maintenanceKey.second).toString().let {
            Factory.gson.fromJson(it, Maintenance::class.java)
        }
        set(value) = edit { it.putString(maintenanceKey.first, value?.toJson()) }

    var credentials: String
        get() = preferences.getString(credentialsKey.first, credentialsKey.second).toString()
        set(value) = edit { it.putString(credentialsKey.first, value) }

    // User session token.
    var token: String
        get() = preferences.getString(tokenKey.first, tokenKey.second).toString()
        set(value) = edit { it.putString(tokenKey.first, value) }

    /**
     * The default set is returned while nothing is stored.
     */
    var cookies: Set<String>
        get() = preferences.getStringSet(cookiesKey.first, cookiesKey.second) as Set<String>
        set(value) = edit { it.putStringSet(cookiesKey.first, value) }
}
