/*
 * Builds the settings screen from a preference resource and stores its values in preferences named
 * after the host activity's local class name. A change listener passes the darkmode value to
 * MainActivity. A click on the removeTitle preference starts MainActivity's purchase flow. At
 * creation, MainActivity may hide the removeTitleHeader category, and its loaded product details
 * fill that entry's title and summary. Every call casts the context to MainActivity, so the
 * fragment must be hosted there.
 */
package com.fenrevio.projectilephysics

import android.content.SharedPreferences
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat

class SettingsFragment : PreferenceFragmentCompat() {
    // SharedPreferences holds its listeners weakly, so the fragment keeps this one alive.
    private lateinit var listener: SharedPreferences.OnSharedPreferenceChangeListener

    override fun onCreatePreferences(
        savedInstanceState: Bundle?, rootKey: String?
    ) {
        // Without this, onCreateOptionsMenu is never called and the settings action stays in the
        // menu.
        setHasOptionsMenu(true)

        // The settings live in the activity's own preferences, where MainActivity reads them.
        preferenceManager.sharedPreferencesName = requireActivity().localClassName
        // The preferences name must be set before inflating, so that the preferences bind to that
        // file.
        setPreferencesFromResource(R.xml.root_preferences, rootKey)

        listener = SharedPreferences.OnSharedPreferenceChangeListener() { sharedPrefs: SharedPreferences?,
          key: String? ->
            if (key == "darkmode") {
                val sp = preferenceManager.sharedPreferences
                // The key is also the default, so an unset entry passes "darkmode" itself to
                // saveDarkMode.
                val mode = sp.getString(key, key)
                if (mode != null) {
                    if (context != null) {
                        val mainActivity: MainActivity = context as MainActivity
                        mainActivity.saveDarkMode(mode)
                    }
                }
            }
        }
        preferenceManager.sharedPreferences.registerOnSharedPreferenceChangeListener(listener)

        val removePref = findPreference<Preference>(getString(R.string.removeTitle))
        removePref?.setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference): Boolean {
                if (context != null) {
                    val mainActivity: MainActivity = context as MainActivity
                    mainActivity.inAppPurchase()
                }
                // Returning true marks the click as handled.
                return true
            }
        })

        if (context != null) {
            val mainActivity: MainActivity = context as MainActivity
            val category = findPreference<PreferenceCategory>(getString(R.string.removeTitleHeader))
            if (category != null) {
                mainActivity.hideIAP(
                    preferenceScreen,
                    category
                )
            }

            // The price and description appear only once product details exist; otherwise the
            // resource's title and summary stay.
            if (mainActivity.iapsku != null) {
                removePref?.title = "${getString(R.string.removeText)} (${mainActivity.iapsku!!.price})"
                removePref?.summary = mainActivity.iapsku!!.description
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.removeItem(R.id.action_settings)
        super.onCreateOptionsMenu(menu,inflater)
    }
}
