/*
 * Text field with a trailing icon and an error label that checks its own content and reports the
 * outcome. Styled attributes supply the three icons, the hint and the error text, and a hint of
 * "Password" masks the input. handleInput runs one second after each edit and again at once when
 * focus leaves. It moves the view into the CORRECT or ERROR state, which sets the text colour, the
 * icon and the label visibility, then notifies the single registered listener.
 */
package com.garmetra.mobile.learning.features.main.custom

import android.content.Context
import android.os.Build
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.util.AttributeSet
import android.util.Patterns
import android.view.View
import android.view.autofill.AutofillManager
import android.view.inputmethod.EditorInfo
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.garmetra.mobile.learning.R
import kotlinx.android.synthetic.main.view_custom_text_input.view.*

class CustomTextInput @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), View.OnFocusChangeListener {
    private var listener: OnStateChanged? = null
    private var icon = 0
    private var iconCorrect = 0
    private var iconError = 0

    init {
        inflate(context, R.layout.view_custom_text_input, this)
        if (attrs != null) {
            val arr = context.obtainStyledAttributes(attrs, R.styleable.CustomTextInput)
            icon = arr.getResourceId(R.styleable.CustomTextInput_ctiIcon, 0)
            iconCorrect = arr.getResourceId(R.styleable.CustomTextInput_ctiIconCorrect, 0)
            iconError = arr.getResourceId(R.styleable.CustomTextInput_ctiIconError, 0)
            // If an attribute is missing, getString returns null and toString turns it into the
            // text "null".
            inputRoot.hint = arr.getString(R.styleable.CustomTextInput_ctiHint).toString()
            errorLabel.text = arr.getString(R.styleable.CustomTextInput_ctiErrorText).toString()
            arr.recycle()
        }

        // Only a hint exactly equal to "Password" gets masked input and no IME action. Every other
        // field shows a Next action and uses the visible-password input variation.
        if(inputRoot.hint == "Password"){
            inputEditText.transformationMethod = PasswordTransformationMethod.getInstance()
            inputEditText.imeOptions = EditorInfo.IME_NULL
        } else {
            inputEditText.imeOptions = EditorInfo.IME_ACTION_NEXT
            inputEditText.inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        }

        //disable autofill on oreo+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val afm = context.getSystemService(AutofillManager::class.java)
            afm!!.disableAutofillServices()
            inputEditText.importantForAutofill = IMPORTANT_FOR_AUTOFILL_NO
        }

        inputEditText.onFocusChangeListener = this
        inputEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                // Each edit posts its own delayed check, and earlier checks are not cancelled.
                // Typing five characters therefore runs handleInput five times, each on the text
                // present when that check runs.
                postDelayed({ handleInput() }, 1000)
            }
        })
        // The view starts with the plain icon and black text, and the DEFAULT state is never
        // reported to the listener.
        setDefaultState()
    }

    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        if (!hasFocus) {
            handleInput()
        }
    }

    // Replaces any earlier listener, since only one is kept.
    fun addOnDataChangedListener(onDataChanged: OnStateChanged) {
        listener = onDataChanged
    }

    val value: String
        get() = inputEditText.text.toString().trim()

    fun handleInput() {
        val input = inputEditText.text.toString().trim()
        if (input.isEmpty()) {
            setErrorState(R.string.input_error_empty)
        } else if (input.contains("@")) { //it's email
            if (Patterns.EMAIL_ADDRESS.matcher(input).matches()) {
                setCorrectState()
            } else {
                setErrorState(R.string.input_error_incorrect)
            }
        } else {
            if (!input.isBlank())
                setCorrectState()
        }
    }

    // CORRECT and ERROR notify the listener after updating the view, while DEFAULT updates it
    // without notifying. Repeated checks can report the same state more than once.
    private fun setState(state: State) {
        when (state) {
            State.CORRECT -> {errorLabel.visibility = GONE
                image.setImageResource(iconCorrect)
                inputEditText.setTextColor(ContextCompat.getColor(context, R.color.oceanLight))
                listener?.onStateChanged(state)
            }
            State.ERROR -> { inputEditText.setTextColor(ContextCompat.getColor(context, android.R.color.holo_red_dark))
                errorLabel.visibility = VISIBLE
                image.setImageResource(iconError)
                inputEditText.setTextColor(ContextCompat.getColor(context, android.R.color.holo_red_dark))
                listener?.onStateChanged(state)
            }
            State.DEFAULT -> {errorLabel.visibility = GONE
                inputEditText.setTextColor(ContextCompat.getColor(context, android.R.color.black))
                image.setImageResource(icon)
            }
        }
    }

    private fun setDefaultState() {
        setState(State.DEFAULT)
    }

    private fun setCorrectState() {
        setState(State.CORRECT)
    }

    private fun setErrorState(@StringRes resId: Int) {
        // The error string is formatted with the edit text's hint as its argument, so one resource
        // serves every field.
        errorLabel.text = resources.getString(resId, inputEditText.hint.toString())
        setState(State.ERROR)
    }

    enum class State {
        DEFAULT, ERROR, CORRECT
    }

    interface OnStateChanged {
        fun onStateChanged(state: State)
    }
}
