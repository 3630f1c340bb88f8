/*
 * Launches the app and checks the first screen: the toolbar title, the start destination, the
 * calculator's boxes and ad tile, and the toolbar menu. A recursive helper walks the fragment's
 * view tree to count views of a given class.
 */
package com.fenrevio.projectilephysics

import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 1: the start. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTest() {
    /**
     * Depth-first over every descendant; the receiver itself is never included.
     */
    private fun <T : View> ViewGroup.all(type: Class<T>): List<T> = (0 until childCount).flatMap {
        val child = getChildAt(it)
        (if (type.isInstance(child)) listOf(type.cast(child)!!) else listOf()) +
            (if (child is ViewGroup) child.all(type) else listOf())
    }

    @Test
    fun startShowsToolbarCalculatorAndMenu() {
        val activity = launch()
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        assertEquals("Projectile Physics", activity.supportActionBar!!.title.toString())
        assertEquals("Projectile Physics", toolbar.title.toString())
        assertEquals(R.id.FirstFragment, activity.destination())
        val calculator = activity.shownFragment().requireView() as ViewGroup
        // The calculator must hold exactly 13 boxes, nested layouts included.
        assertEquals(13, calculator.all(PhysicsBox::class.java).size)
        // single() also fails unless there is exactly one AdBox.
        assertSame(View.VISIBLE, calculator.all(AdBox::class.java).single().visibility)
        assertNotNull(activity.menuItem("Settings"))
        assertNotNull(activity.menuItem("About"))
    }
}
