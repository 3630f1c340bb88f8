/*
 * Suspending wrapper that delegates to the activity's querySkuDetails method.
 */
package com.fenrevio.projectilephysics

@Suppress("FunctionName")
internal suspend fun querySetupSkuDetails(activity: MainActivity) {
    activity.querySkuDetails()
}
