/*
 * Callbacks an implementer handles for logout, session expiry and start, eLearning downloads and
 * details, and navigation.
 */
package com.garmetra.mobile.learning.features.main

import org.json.JSONException

interface JS {
    fun onLogOutClicked()

    @Throws(JSONException::class)
    fun onSessionExpired()

    fun downloadElearning(elearningId: String)

    fun onElearningDetailsOpened(elearningId: String)

    fun onSessionStarted(isSessionStarted: Boolean)

    fun onShowOfflineContent()

    fun onBackToHomeClicked()

    fun onShowSettings()
}
