/*
 * Hand-written view binding for activity_main: inflate builds the whole layout and looks up the
 * toolbar once, so callers reach both through plain fields.
 */
package com.fenrevio.projectilephysics.databinding

import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.fenrevio.projectilephysics.R

/**
 * View binding for activity_main, written by hand: the Android Gradle plugin that generates it is
 * not part of this build.
 */
class ActivityMainBinding private constructor(val root: View, val toolbar: Toolbar) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            // The layout is inflated without a parent, so the caller must attach root itself, for
            // example as the activity's content view.
            val root = inflater.inflate(R.layout.activity_main, null, false)
            // The layout must contain R.id.toolbar, because a missing view gives null for a
            // non-null parameter and throws here.
            return ActivityMainBinding(root, root.findViewById(R.id.toolbar))
        }
    }
}
