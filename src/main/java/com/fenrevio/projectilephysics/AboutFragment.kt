/*
 * Displays a fixed About screen by inflating the fragment_about layout and nothing more.
 */
package com.fenrevio.projectilephysics

import androidx.fragment.app.Fragment

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * Shows the About text.
 */
class AboutFragment : Fragment(R.layout.fragment_about)
