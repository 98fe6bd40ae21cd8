package com.garmetra.mobile.learning.features.main

import org.json.JSONException

interface JS {
    fun onLogOutClicked()

    @Throws(JSONException::class)
    fun onLoggedOut()

    fun downloadElearning(elearningId: String)

    fun onElearningDetailsOpened(elearningId: String)

    fun onSessionStarted(success: Boolean)

    fun onShowOfflineContent()

    fun onBackToHomeClicked()

    fun onShowSettings()
}
