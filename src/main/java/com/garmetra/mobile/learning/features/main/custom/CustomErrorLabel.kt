/*
 * Label view that shows a message either as a white-on-red error or as a black-on-gold maintenance
 * notice, and records which one in state. hide removes the label only while it shows an error, so
 * a maintenance notice stays visible until onError replaces it. Tapping the label changes its line
 * limit.
 */
package com.garmetra.mobile.learning.features.main.custom

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.garmetra.mobile.learning.R

class CustomErrorLabel  @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr), View.OnClickListener {
    var state: State = State.HIDDEN

    init {
        inflate(context, R.layout.view_custom_error_label, null)
        isClickable = true
        isFocusable = true
        setOnClickListener(this)
    }

    fun onError(msg: String) {
        state = State.ERROR
        visibility = VISIBLE
        text = msg
        setTextColor(ContextCompat.getColor(context, R.color.white))
        setBackgroundColor(ContextCompat.getColor(context, android.R.color.holo_red_dark))
    }

    fun onMaintenance(msg: String) {
        state = State.MAINTENANCE
        visibility = VISIBLE
        text = msg
        setTextColor(ContextCompat.getColor(context, R.color.black))
        setBackgroundColor(ContextCompat.getColor(context, R.color.gold_dark))
    }

    /**
     * state is left as it was, so it still reads ERROR after the label is hidden.
     */
    fun hide() {
        if (state == State.ERROR) {
            visibility = GONE
        }
    }

    // Toggles between a two-line preview and the full message
    override fun onClick(v: View?) {
        // Posted to run after the current event. A limit of 2 becomes unlimited, and any other
        // value becomes 2.
        post { maxLines = if (maxLines == 2) Int.MAX_VALUE else 2 }
    }

    enum class State {
        HIDDEN,
        ERROR,
        MAINTENANCE
    }
}
