/*
 * Suspending wrapper that hands a billing Purchase straight to the activity's acknowledgePurchase
 * method.
 */
package com.fenrevio.projectilephysics

import com.android.billingclient.api.Purchase

@Suppress("FunctionName")
internal suspend fun acknowledgeSetupPurchase(activity: MainActivity, purchase: Purchase) {
    activity.acknowledgePurchase(purchase)
}
