/*
 * Labelled numeric field that either accepts a typed number or shows a computed one. A styleable
 * label becomes both title and hint, every text change is parsed into enteredValue and triggers
 * MainActivity.update, and setting calculatedValue swaps the edit box for a read-only display.
 */
package com.fenrevio.projectilephysics

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.text.toDoubleOrNull

class PhysicsBox @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
    defStyleRes: Int = 0
) : LinearLayout(context, attrs, defStyle, defStyleRes) {

    private var title: TextView? = null
    private var input: EditText? = null
    private var display: TextView? = null

    /**
     * Holds the result shown in display; null means the box acts as an input.
     */
    private var calculated: Number? = null
    private var enteredValue: Number? = null

    var calculatedValue: Number?
        get() = calculated
        set(value) {
            calculated = value
            // Null restores the editable field; setting 9.81 instead hides the input and shows the
            // text 9.81.
            if (value == null) {
                input!!.visibility = View.VISIBLE
                display!!.visibility = View.GONE
            } else {
                input!!.visibility = View.GONE
                display!!.visibility = View.VISIBLE
                display!!.text = value.toString()
            }
        }

    val stringValue: String get() = input?.text.toString()
    fun setValue(value: String) {
        input?.setText(value)
    }

    // Reads the typed value first, then the calculated one
    var value: Double? = null
        get() {
            // The getter never reads its own backing field, so only enteredValue and calculated
            // decide the result.
            if (enteredValue != null) {
                return enteredValue!!.toDouble()
            } else if (calculated != null) {
                return calculated!!.toDouble()
            }
            return null
        }

    init {
        LayoutInflater.from(context).inflate(R.layout.physics_box, this, true)

        orientation = VERTICAL
        title = findViewById<TextView>(R.id.title)
        input = findViewById<EditText>(R.id.inputBox)
        display = findViewById<TextView>(R.id.displayValue)

        val attributes = context.obtainStyledAttributes(attrs, R.styleable.PhysicsBox)
        // Index 0 is the first attribute of the PhysicsBox styleable; the array must be recycled
        // after reading.
        val label = attributes.getString(0)
        attributes.recycle()
        title!!.text = label
        input!!.hint = label

        input!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(editable: Editable) {
            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                //our edittext is has changed.
                enteredValue = charSequence.toString().toDoubleOrNull()
                (context as MainActivity).update()
            }
        })
    }

    fun clear() {
        calculatedValue = null
        value = null
        // Clearing the text fires onTextChanged, which resets enteredValue to null and calls
        // update again.
        input!!.text.clear()
    }
}
