/*
 * Holds the end-user declaration text that Gson reads, defaulting to empty.
 */
package com.garmetra.mobile.learning.features.main

import com.google.gson.annotations.SerializedName

data class Privacy(@SerializedName("endUserDeclarationText") val endUserDeclarationText: String = "")
