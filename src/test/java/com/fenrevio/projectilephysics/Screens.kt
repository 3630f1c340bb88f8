/*
 * Shared test plumbing for the Robolectric tests. It launches activities and records them for
 * teardown, types into and reads PhysicsBoxes, and finds visible toolbar items. It also reports
 * the navigation destination and the fragment on show. Most steps end by idling the main looper so
 * that posted navigation and menu work has run before asserting.
 */
package com.fenrevio.projectilephysics

import android.os.Looper
import android.view.MenuItem
import android.view.Window
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.navigation.Navigation
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Test helpers: start the app, type into a box, read a box, pick a toolbar menu item. */
private val started = mutableListOf<ActivityController<MainActivity>>()

/**
 * setup() takes the activity through create, start and resume, and the controller is recorded so
 * AppTest can tear it down.
 */
fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().also { started += it }.get()

/** Destroys what a test started, so that no activity left over sees a later test's night mode. */
abstract class AppTest {
    @After
    fun destroyStarted() {
        // The filter skips activities already destroyed, so a test may call destroyStarted itself
        // and relaunch, and @After then only tears down the newer activity.
        started.filter { !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        started.clear()
    }
}

/**
 * Runs every task queued on the main looper, such as navigation and menu updates.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun MainActivity.type(id: Int, text: String) =
    findViewById<PhysicsBox>(id).findViewById<EditText>(R.id.inputBox).setText(text)

/** What the box shows: its derived value, or its typed text. */
fun MainActivity.shown(id: Int): String {
    val box = findViewById<PhysicsBox>(id)
    // A box with a derived value shows it in displayValue. Otherwise its typed text is read.
    return if (box.calculatedValue != null) box.findViewById<TextView>(R.id.displayValue).text.toString()
    else box.findViewById<EditText>(R.id.inputBox).text.toString()
}

fun MainActivity.menuItem(title: String): MenuItem? {
    idle()
    val menu = findViewById<Toolbar>(R.id.toolbar).menu
    // Hidden items are ignored, so an item hidden on the current screen gives null.
    return (0 until menu.size()).map { menu.getItem(it) }.firstOrNull { it.title == title && it.isVisible }
}

fun MainActivity.choose(title: String) {
    // Fails with a NullPointerException when the item is missing or hidden.
    onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(title)!!)
    idle()
}

fun MainActivity.destination() =
    Navigation.findNavController(this, R.id.nav_host_fragment_content_main).currentDestination!!.id

fun MainActivity.shownFragment() =
    supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.primaryNavigationFragment!!
