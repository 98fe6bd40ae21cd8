/*
 * Holds the validation state of the three login fields, each starting at DEFAULT.
 */
package com.garmetra.mobile.learning.features.login.ui

import com.garmetra.mobile.learning.features.main.custom.CustomTextInput

/**
 * Data validation state of the login form.
 */
data class LoginFormState(
    var companyState: CustomTextInput.State = CustomTextInput.State.DEFAULT,
    var userIdState: CustomTextInput.State = CustomTextInput.State.DEFAULT,
    var passState: CustomTextInput.State = CustomTextInput.State.DEFAULT
)
{
    /**
     * True only when all three states are CORRECT; any DEFAULT or other state keeps the form
     * invalid.
     */
    fun isDataValid(): Boolean
    {
        return (companyState == CustomTextInput.State.CORRECT &&
                userIdState == CustomTextInput.State.CORRECT &&
                passState == CustomTextInput.State.CORRECT)
    }
}
