/*
 * Singleton navigate-up callback that always returns false, reporting the event as unhandled.
 */
package com.fenrevio.projectilephysics

object DefaultNavigateUp: () -> Boolean {
    override fun invoke(): Boolean {
        return false
    }
}
