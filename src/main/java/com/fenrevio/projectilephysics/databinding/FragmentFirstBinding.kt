/*
 * Hand-written view binding for fragment_first: inflate passes its arguments straight to
 * LayoutInflater and keeps the resulting view as root.
 */
package com.fenrevio.projectilephysics.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.fenrevio.projectilephysics.R

/**
 * View binding for fragment_first, written by hand: the Android Gradle plugin that generates it is
 * not part of this build.
 */
class FragmentFirstBinding private constructor(val root: View) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentFirstBinding {
            // With attachToParent true, LayoutInflater returns the parent rather than the inflated
            // layout, so root would then be the parent.
            return FragmentFirstBinding(inflater.inflate(R.layout.fragment_first, parent, attachToParent))
        }
    }
}
