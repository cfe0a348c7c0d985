// Stand-in for the date picker dialog of Google's Material Components, whose members that
// SettingsClickHandler uses are private there. It holds plain views: S the confirm button,
// Q the header toggle, F the input mode (0 calendar, 1 text input) and the two inputs.
package com.google.android.material.datepicker

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.ToggleButton

class r_2(context: Context) {
    val S = Button(context)
    val Q = ToggleButton(context)
    var F = 0
    val calendarInput = View(context)
    val textInput = View(context)
    private val selector = Selector()

    /** The date selector. */
    fun d() = selector

    /** Describes what the header toggle switches to. */
    fun h(toggle: ToggleButton) {
        toggle.contentDescription = if (toggle.isChecked) "달력 입력으로 전환" else "텍스트 입력으로 전환"
    }

    /** Shows the input of the current mode. */
    fun g() {
        calendarInput.visibility = if (F == 0) View.VISIBLE else View.GONE
        textInput.visibility = if (F == 1) View.VISIBLE else View.GONE
    }

    class Selector {
        var selection: Long? = null

        /** Whether a date is chosen. */
        fun f() = selection != null
    }
}
