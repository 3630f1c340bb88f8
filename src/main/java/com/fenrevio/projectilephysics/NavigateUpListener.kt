/*
 * Adapts any Boolean-returning function to AppBarConfiguration's navigate-up listener, returning
 * whatever the function yields.
 */
package com.fenrevio.projectilephysics

import androidx.navigation.ui.AppBarConfiguration

class NavigateUpListener(private val function: () -> Boolean) : AppBarConfiguration.OnNavigateUpListener {
    override fun onNavigateUp(): Boolean
        = function.invoke()
}
