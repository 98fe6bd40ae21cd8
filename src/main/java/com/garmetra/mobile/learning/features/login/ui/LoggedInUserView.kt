package com.garmetra.mobile.learning.features.login.ui

/**
 * Class exposing authenticated user details to the UI.
 */
data class LoggedInUserView(
    val displayName: String
)
