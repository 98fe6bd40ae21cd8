/*
 * Models a server reply that Gson builds from JSON: an envelope with a status and a description,
 * an optional Data payload, and an enum of error codes. The only behavior, getErrorDescription,
 * turns the payload's code into a message for the user. A missing payload and a code outside the
 * listed branches get the same generic text. The object is read-only once parsed, so calls need no
 * particular order.
 */
package com.garmetra.mobile.learning.features.login.data.model

import com.google.gson.annotations.SerializedName

data class Response(
    @SerializedName("ResponseData")
    val responseData: Data?,
    @SerializedName("Description")
    val description: String,
    @SerializedName("Status")
    val status: String
) {

    /**
     * Holds the contents of the "ResponseData" object, but getErrorDescription reads only its
     * code.
     */
    data class Data(
        @SerializedName("Code")
        val code: ApiErrorCode?,
        @SerializedName("Description")
        val description: String,
        @SerializedName("Content")
        val content: String,
        @SerializedName("Format")
        val format: ApiErrorCode,
        @SerializedName("Type")
        val type: String

    )

    /**
     * Gson matches a JSON string to a constant by its constant name and gives null when nothing
     * matches, so the constructor string takes no part in parsing.
     */
    enum class ApiErrorCode(private val errorCodeString: String) {
        ERR_NOAUTHORIZATION("ERR_NOAUTHORIZATION"),
        ERR_MAINTENANCEMODE("ERR_MAINTENANCEMODE"),
        ERR_GENERALMAINTENANCEMODE("ERR_GENERALMAINTENANCEMODE"),
        ERR_CLIENTMAINTENANCEMODE("ERR_CLIENTMAINTENANCEMODE"),
        ERR_STAWEBAPIINACTIVE("ERR_STAWEBAPIINACTIVE"),
        ERR_STAWEBAPIAPPLICATIONPROFILE("Server is in maintenance mode. Please try again later."),
        ERR_NOACCESSTOREQUEST("ERR_NOACCESSTOREQUEST"),
        ERR_AUTHENTICATIONFAILED("ERR_AUTHENTICATIONFAILED"),
        ERR_COMPANYNOTFOUND("ERR_COMPANYNOTFOUND"),
        ERR_CONNECTIONTIMEOUT("ERR_CONNECTIONTIMEOUT"),
        ERR_INCORRECTPARAMETERVALUE("ERR_INCORRECTPARAMETERVALUE"),
        ERR_INVALIDFILEIDENTIFIER("ERR_INVALIDFILEIDENTIFIER"),
        ERR_REQUESTDOESNOTEXIST("ERR_REQUESTDOESNOTEXIST"),
        ERR_SERVEROVERLOAD("ERR_SERVEROVERLOAD"),
        ERR_REQUESTPROCESSINGTIMEOUT("ERR_REQUESTPROCESSINGTIMEOUT")
    }

    /**
     * Returns the generic text at once when there is no payload. Otherwise it picks a message by
     * code; for example, ERR_CLIENTMAINTENANCEMODE gives the maintenance text.
     */
    fun getErrorDescription(): String {

        // responseData is a val, so after this check Kotlin smart-casts it to non-null and the
        // else branch can read .code directly.
        if (responseData == null) {
            return "Response data is empty. Please try again later or contact with Northwind support at support@northwind.example"
        } else {

            // The else branch covers ERR_SERVEROVERLOAD, ERR_REQUESTPROCESSINGTIMEOUT and a code
            // that Gson doesn't know and leaves null, which share the generic text.
            val errorDescription = when (responseData.code) {
                ApiErrorCode.ERR_NOAUTHORIZATION -> {
                    "A problem occurred while connecting to the server. Please try again later or contact with Northwind support at support@northwind.example"
                }
                // All four of these codes show the same maintenance message.
                ApiErrorCode.ERR_MAINTENANCEMODE,
                ApiErrorCode.ERR_GENERALMAINTENANCEMODE,
                ApiErrorCode.ERR_CLIENTMAINTENANCEMODE,
                ApiErrorCode.ERR_STAWEBAPIINACTIVE -> {
                    "Server is in maintenance mode. Please try again later."
                }
                // ERR_STAWEBAPIAPPLICATIONPROFILE falls in this group, so users see this text and
                // not that constant's constructor string.
                ApiErrorCode.ERR_STAWEBAPIAPPLICATIONPROFILE,
                ApiErrorCode.ERR_NOACCESSTOREQUEST,
                ApiErrorCode.ERR_REQUESTDOESNOTEXIST -> {
                    "The app is not enabled for your company. Please contact your company office."
                }
                ApiErrorCode.ERR_AUTHENTICATIONFAILED -> {
                    "Authentication failed. Provided information is not valid."
                }
                ApiErrorCode.ERR_COMPANYNOTFOUND -> {
                    "Company name not found"
                }
                ApiErrorCode.ERR_CONNECTIONTIMEOUT -> {
                    "Could not connect to the server. Please try again later or contact Northwind support at\u00A0support@northwind.example"
                }
                ApiErrorCode.ERR_INCORRECTPARAMETERVALUE -> {
                    "Incorrect parameter value"
                }
                ApiErrorCode.ERR_INVALIDFILEIDENTIFIER -> {
                    "Required data was not found. Please try again later or contact Northwind support at\u00A0support@northwind.example"
                }
                else -> {
                    "Response data is empty. Please try again later or contact with Northwind support at support@northwind.example"
                }
            }
            // The result is always one of the fixed strings above and is never null.
            return errorDescription

        }

    }
}
