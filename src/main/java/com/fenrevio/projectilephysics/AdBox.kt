/*
 * Inflates a small clickable promotion box whose content is picked at random each time one is
 * built. The init block fills the title, subtitle and image from one of two resource sets and
 * keeps a matching store package name, which the click listener passes to the hosting activity's
 * openStore.
 */
package com.fenrevio.projectilephysics

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

class AdBox @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
    defStyleRes: Int = 0
) : LinearLayout(context, attrs, defStyle, defStyleRes) {

    init {
        LayoutInflater.from(context).inflate(R.layout.ad_box, this, true)

        val title = findViewById<TextView>(R.id.title)
        val subtitle = findViewById<TextView>(R.id.subtitle)
        val img = findViewById<ImageView>(R.id.image)
        val container = findViewById<LinearLayout>(R.id.adbox)

        var packageName: String? = null
        // random() on the range 0..1 yields 0 or 1, so each new box shows one of the two entries.
        when ((0..1).random()) {
            0 -> {
                title.text = context.getString(R.string.weather)
                subtitle.text = context.getString(R.string.weatherDetails)
                img.setImageResource(R.mipmap.weather)
                packageName = "com.fenrevio.weatherbeautiful"
            }
            1 -> {
                title.text = context.getString(R.string.stuff)
                subtitle.text = context.getString(R.string.stuffDetails)
                img.setImageResource(R.mipmap.stuff)
                packageName = "com.fenrevio.stuffineed.app"
            }
        }
        // The context is cast to MainActivity, so the box must be inflated inside that activity or
        // a click will throw.
        container.setOnClickListener { packageName?.let { (context as MainActivity).openStore(it)} }
    }
}
