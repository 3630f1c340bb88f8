/*
 * Inflates a vertical header whose single title text comes from the PhysicsHeader styleable
 * attribute set in layout XML.
 */
package com.fenrevio.projectilephysics

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView

class PhysicsHeader @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
    defStyleRes: Int = 0
) : LinearLayout(context, attrs, defStyle, defStyleRes) {
    private var text: TextView? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.physics_header, this, true)

        orientation = VERTICAL
        text = findViewById<TextView>(R.id.title)

        val attributes = context.obtainStyledAttributes(attrs, R.styleable.PhysicsHeader)
        // getString gives null when the attribute is absent, which leaves the title empty.
        val label = attributes.getString(0)
        attributes.recycle()

        text!!.text = label
    }
}
