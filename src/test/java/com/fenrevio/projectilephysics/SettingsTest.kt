/*
 * Covers Settings, About and Up navigation. Dark mode and the gravity switch are changed through
 * their preferences and checked where they take effect: the global night mode, a later start, and
 * Reset. Because the default night mode is static, the test restores it so later tests are not
 * affected.
 */
package com.fenrevio.projectilephysics

import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 5, 6 and 9: the Settings and About screens and Up. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest : AppTest() {
    private val activity = launch()

    private fun openSettings(): SettingsFragment {
        activity.choose("Settings")
        return activity.shownFragment() as SettingsFragment
    }

    @Test
    fun darkModeIsAppliedAtOnceAndAgainAtTheNextStart() {
        // Starting from follow-system makes the change to MODE_NIGHT_YES observable.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        val darkMode = openSettings().findPreference<ListPreference>("darkmode")!!
        // The settings screen's listener must outlive a garbage collection.
        System.gc()
        // Setting value persists "dark", and the change has to reach the night mode through the
        // screen's listener; SharedPreferences keeps such listeners only weakly.
        darkMode.value = "dark"
        idle()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())

        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        // A new start must apply the stored "dark" again after the mode was reset.
        launch()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // The default night mode is process-wide, so it is put back for later tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    @Test
    fun resetSeesTheGravitySwitch() {
        // With gravity off, Reset leaves both accelerations empty instead of seeding them.
        openSettings().findPreference<SwitchPreferenceCompat>("gravity")!!.isChecked = false
        assertTrue(activity.onSupportNavigateUp())
        idle()
        activity.choose("Reset")
        assertEquals("", activity.shown(R.id.accelerationHorizontal))
        assertEquals("", activity.shown(R.id.accelerationVertical))
    }

    @Test
    fun settingsHideTheirMenuItemShowRemoveAdsAndGoUp() {
        val settings = openSettings()
        assertEquals(R.id.settingsFragment, activity.destination())
        // The Settings item is hidden on its own screen, while About stays.
        assertNull(activity.menuItem("Settings"))
        assertNotNull(activity.menuItem("About"))
        assertEquals("Remove ads", settings.findPreference<Preference>("removeAds")!!.title)
        assertTrue(activity.onSupportNavigateUp())
        idle()
        assertEquals(R.id.FirstFragment, activity.destination())
        assertNotNull(activity.menuItem("Settings"))
    }

    @Test
    fun aboutShowsItsTextAndGoesUp() {
        activity.choose("About")
        assertEquals(R.id.aboutFragment, activity.destination())
        assertTrue(activity.findViewById<TextView>(R.id.aboutText).text.startsWith("Projectile Physics solves"))
        assertTrue(activity.onSupportNavigateUp())
        idle()
        assertEquals(R.id.FirstFragment, activity.destination())
    }

    @Test
    fun upFallsBackToTheDefaultAnswerAtTheStart() {
        // The listener answers with its fallback's result: true from the lambda, false from
        // DefaultNavigateUp.
        assertTrue(NavigateUpListener { true }.onNavigateUp())
        assertFalse(NavigateUpListener(DefaultNavigateUp).onNavigateUp())
        // At the start destination Up has nowhere to go, returns false and stays put.
        assertFalse(activity.onSupportNavigateUp())
        assertEquals(R.id.FirstFragment, activity.destination())
    }
}
