/*
 * Covers the promo tile and the remove-ads purchase. Tapping the tile is checked through the
 * intent Robolectric records. Purchases are pushed straight into the activity's private billing
 * listener by reflection, and the outcome is read from the activity's private preference "paid"
 * and from the Settings screen and ad tile.
 */
package com.fenrevio.projectilephysics

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.preference.Preference
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 7 and 8: the promo tile and the remove-ads purchase. */
@RunWith(RobolectricTestRunner::class)
class PurchaseTest : AppTest() {
    /**
     * A fresh activity for each test instance.
     */
    private val activity = launch()

    /**
     * The package follows the promo's title, and any title other than "Weather" maps to the other
     * package.
     */
    private fun storePackage() = when (activity.findViewById<LinearLayout>(R.id.adbox)
            .findViewById<TextView>(R.id.title).text) {
        "Weather" -> "com.fenrevio.weatherbeautiful"
        else -> "com.fenrevio.stuffineed.app"
    }

    private fun tapPromo(): Uri? {
        activity.findViewById<LinearLayout>(R.id.adbox).performClick()
        // nextStartedActivity removes the recorded intent, and is null when nothing was started.
        return shadowOf(activity).nextStartedActivity?.data
    }

    /**
     * 0 when nothing was stored; a counted purchase stores 2.
     */
    private fun paid() = activity.getPreferences(Context.MODE_PRIVATE).getInt("paid", 0)

    /** Hands a purchase to the activity's own purchase listener, as Google Play would. */
    private fun deliver(code: Int, state: Int, acknowledged: Boolean) {
        // Reflection depends on the field's exact name, so renaming it breaks these tests.
        val field = MainActivity::class.java.getDeclaredField("purchasesUpdatedListener")
        field.isAccessible = true
        // The tests use purchaseState 1 for a completed purchase and 4 for one that must not
        // count.
        val purchase = Purchase("""{"productId":"removeallads","purchaseToken":"token",
            "purchaseState":$state,"acknowledged":$acknowledged}""", "signature")
        (field.get(activity) as PurchasesUpdatedListener).onPurchasesUpdated(
            BillingResult.newBuilder().setResponseCode(code).build(), listOf(purchase))
    }

    @Test
    fun promoTileOpensTheStoreListing() {
        val title = activity.findViewById<LinearLayout>(R.id.adbox).findViewById<TextView>(R.id.title).text
        assertTrue(title == "Weather" || title == "Stuff I Need")
        assertEquals("market://details?id=${storePackage()}", tapPromo().toString())
    }

    @Test
    fun promoTileFallsBackToTheWebPageWithoutAStore() {
        val web = "https://play.google.com/store/apps/details?id=${storePackage()}"
        // With checkActivities on, starting an intent that no activity resolves throws. Only the
        // web URL is made resolvable, so the market link fails and the fallback path runs.
        shadowOf(activity.application).checkActivities(true)
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(web)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
        assertEquals(web, tapPromo().toString())
    }

    @Test
    fun withoutGooglePlayTheAppStaysUnpaid() {
        idle()
        // With no billing service under Robolectric, iapsku stays null, and tapping Remove ads
        // starts nothing.
        assertNull(activity.iapsku)
        activity.choose("Settings")
        val remove = (activity.shownFragment() as SettingsFragment).findPreference<Preference>("removeAds")!!
        assertEquals("Remove ads", remove.title)
        remove.performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(0, paid())
        activity.onSupportNavigateUp()
        idle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.adbox).visibility)
    }

    @Test
    fun aCompletedPurchaseRemovesTheAds() {
        deliver(BillingResponseCode.OK, 1, false)
        assertEquals(2, paid())
        activity.choose("Settings")
        val settings = activity.shownFragment() as SettingsFragment
        // Once paid, the whole remove-ads category is gone from Settings.
        assertNull(settings.findPreference<Preference>("removeAdsCategory"))
        activity.onSupportNavigateUp()
        idle()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.adbox).visibility)
    }

    @Test
    fun onlyACompletedUnacknowledgedPurchaseCounts() {
        // A pending state, an already acknowledged purchase and a cancelled result each leave paid
        // at 0.
        deliver(BillingResponseCode.OK, 4, false)
        deliver(BillingResponseCode.OK, 1, true)
        deliver(BillingResponseCode.USER_CANCELED, 1, false)
        assertEquals(0, paid())
        // ITEM_ALREADY_OWNED counts like OK.
        deliver(BillingResponseCode.ITEM_ALREADY_OWNED, 1, false)
        assertEquals(2, paid())
    }
}
