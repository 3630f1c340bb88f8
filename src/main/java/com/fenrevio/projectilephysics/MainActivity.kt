/*
 * Hosts a projectile-motion solver screen with thirteen PhysicsBox fields: initial and final
 * velocity (components, angle and magnitude), both distances, both accelerations and time.
 * reCalcAll applies kinematic and trigonometric rules to fill whatever unknowns the entered values
 * determine, and repeats while any rule fired. update clears earlier derived values before
 * solving, refresh empties the fields and can preset the accelerations, and saveState/loadState
 * round-trip the field strings through the activity's private preferences. The same preferences
 * hold the dark-mode choice applied at startup and an integer "paid" flag, which a billing
 * purchase sets to 2 and which hides the ad box and the purchase settings category. Billing
 * connects in onCreate and loads one in-app product into iapsku, and inAppPurchase does nothing
 * until that load has finished.
 */
package com.fenrevio.projectilephysics

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceScreen
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.querySkuDetails
import com.fenrevio.projectilephysics.databinding.ActivityMainBinding
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sqrt
import kotlin.math.tan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Owns the navigation host, the solver fields and the billing connection. Every public solver
 * method looks the fields up by view id on each call. Because findViewById's result is assigned to
 * a non-null PhysicsBox, a missing id fails at that assignment rather than later.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Built in onCreate from the navigation graph and read again in onSupportNavigateUp, so Up
     * handling relies on onCreate having run first.
     */
    private lateinit var appBarConfiguration: AppBarConfiguration
    private lateinit var binding: ActivityMainBinding
    /**
     * Created in setupBillingClient. querySkuDetails, acknowledgePurchase and inAppPurchase all
     * read it, and reading a lateinit property before assignment throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var billingClient: BillingClient
    /**
     * The same instance is passed to the BillingClient builder, so it receives the outcome of
     * every billing flow that inAppPurchase starts.
     */
    private lateinit var purchasesUpdatedListener: PurchasesUpdatedListener
    /**
     * The one product loaded by querySkuDetails. It stays null until the billing connection
     * succeeds and the query returns, and it is written from a coroutine on GlobalScope rather
     * than the main thread.
     */
    var iapsku: SkuDetails? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityMainBinding.inflate(layoutInflater)
        // The layout must be attached before findNavController below, because that call locates
        // the navigation host view by id in the content view.
        setContentView(binding.root)

        // The toolbar has to be the support action bar before setupActionBarWithNavController,
        // which then drives its title and Up arrow from the current destination.
        setSupportActionBar(binding.toolbar)

        val navController = findNavController(R.id.nav_host_fragment_content_main)
        // Top-level destinations come from the graph. With no openable layout, Up never opens a
        // drawer, and the fallback listener is what the navigation library calls when navigateUp
        // cannot move up the back stack.
        appBarConfiguration = AppBarConfiguration.Builder(navController.graph)
            .setOpenableLayout(null).setFallbackOnNavigateUpListener(NavigateUpListener(DefaultNavigateUp))
            .build()
        setupActionBarWithNavController(navController, appBarConfiguration)

        // This is the same activity-private preferences file that saveDarkMode, saveState,
        // loadState and the paid flag use. The stored theme string is reapplied on every start, so
        // the choice survives restarts.
        val preferences = getPreferences(Context.MODE_PRIVATE)
        val darkMode = preferences.getString("darkmode", "@string/systemMode")
        if (darkMode != null) {
            updateDarkMode(darkMode)
        }

        // The connection is asynchronous, and the product details arrive later on a background
        // coroutine, so iapsku can still be null when the screen first appears.
        setupBillingClient()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        return when (item.itemId) {
            // Both entries navigate within the same NavController. Returning true marks the click
            // as handled, so the superclass is only asked about other items.
            R.id.action_settings -> {
                findNavController(R.id.nav_host_fragment_content_main).navigate(R.id.settingsFragment)
                true
            }
            R.id.action_about -> {
                findNavController(R.id.nav_host_fragment_content_main).navigate(R.id.aboutFragment)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Tries the graph first, using the configuration the action bar was set up with. It defers to
     * the default Up handling only when the controller could not navigate.
     */
    override fun onSupportNavigateUp(): Boolean {
        val navController = findNavController(R.id.nav_host_fragment_content_main)
        return navController.navigateUp(appBarConfiguration)
                || super.onSupportNavigateUp()
    }

    /**
     * Entry point for recomputation. Every calculatedValue is reset to null first, so results from
     * an earlier solve are not carried into this one. The solver then runs over the same thirteen
     * fields.
     */
    fun update() {
        // reCalcAll takes these boxes positionally, so the argument order in the call below must
        // match its parameter list exactly.
        val initialVelocityHorizontal: PhysicsBox = findViewById(R.id.initialVelocityHorizontal)
        val initialVelocityVertical: PhysicsBox = findViewById(R.id.initialVelocityVertical)
        val initialVelocityAngle: PhysicsBox = findViewById(R.id.initialVelocityAngle)
        val initialVelocityAbsolute: PhysicsBox = findViewById(R.id.initialVelocityAbsolute)
        val distanceHorizontal: PhysicsBox = findViewById(R.id.distanceHorizontal)
        val distanceVertical: PhysicsBox = findViewById(R.id.distanceVertical)
        val accelerationHorizontal: PhysicsBox = findViewById(R.id.accelerationHorizontal)
        val accelerationVertical: PhysicsBox = findViewById(R.id.accelerationVertical)
        val time: PhysicsBox = findViewById(R.id.time)
        val finalVelocityHorizontal: PhysicsBox = findViewById(R.id.finalVelocityHorizontal)
        val finalVelocityVertical: PhysicsBox = findViewById(R.id.finalVelocityVertical)
        val finalVelocityAngle: PhysicsBox = findViewById(R.id.finalVelocityAngle)
        val finalVelocityAbsolute: PhysicsBox = findViewById(R.id.finalVelocityAbsolute)

        initialVelocityHorizontal.calculatedValue = null
        initialVelocityVertical.calculatedValue = null
        initialVelocityAngle.calculatedValue = null
        initialVelocityAbsolute.calculatedValue = null
        distanceHorizontal.calculatedValue = null
        distanceVertical.calculatedValue = null
        accelerationHorizontal.calculatedValue = null
        accelerationVertical.calculatedValue = null
        time.calculatedValue = null
        finalVelocityHorizontal.calculatedValue = null
        finalVelocityVertical.calculatedValue = null
        finalVelocityAngle.calculatedValue = null
        finalVelocityAbsolute.calculatedValue = null

        reCalcAll(
            initialVelocityHorizontal,
            initialVelocityVertical,
            initialVelocityAngle,
            initialVelocityAbsolute,
            distanceHorizontal,
            distanceVertical,
            accelerationHorizontal,
            accelerationVertical,
            time,
            finalVelocityHorizontal,
            finalVelocityVertical,
            finalVelocityAngle,
            finalVelocityAbsolute
        )
    }

    /**
     * Fixed-point solver. Each block checks that its target box has no value and that its inputs
     * do, writes the result into calculatedValue, and sets recall. After all blocks, the method
     * calls itself again if any block fired, so a result from one pass can serve as an input to
     * rules in the next. Angles are in degrees and are converted with π/180 before cos or tan.
     */
    private fun reCalcAll(
        initialVelocityHorizontal: PhysicsBox,
        initialVelocityVertical: PhysicsBox,
        initialVelocityAngle: PhysicsBox,
        initialVelocityAbsolute: PhysicsBox,
        distanceHorizontal: PhysicsBox,
        distanceVertical: PhysicsBox,
        accelerationHorizontal: PhysicsBox,
        accelerationVertical: PhysicsBox,
        time: PhysicsBox,
        finalVelocityHorizontal: PhysicsBox,
        finalVelocityVertical: PhysicsBox,
        finalVelocityAngle: PhysicsBox,
        finalVelocityAbsolute: PhysicsBox
    ) {
        // Set by every block except the two zero-angle shortcuts at the end. A pass in which no
        // block set it stops the recursion.
        var recall = false
        // Level landing: the final velocity mirrors the initial one
        if (finalVelocityAngle.value == null && finalVelocityAbsolute.value == null && distanceVertical.value == 0.0
            && initialVelocityAngle.value != null && initialVelocityAbsolute.value != null
        ) {
            // For example, a launch at 30° with 20 gives a final angle of -30 and a final absolute
            // of 20. This runs only when the vertical distance is exactly 0.0 and neither final
            // value is known.
            finalVelocityAngle.calculatedValue = initialVelocityAngle.value!! * -1
            finalVelocityAbsolute.calculatedValue = initialVelocityAbsolute.value
            recall = true
        }
        // Absolute velocity if not directly known
        if (initialVelocityAbsolute.value == null && initialVelocityHorizontal.value != null &&
            initialVelocityVertical.value != null
        ) {
            // Pythagoras on the components: horizontal 3 and vertical 4 give 5.
            initialVelocityAbsolute.calculatedValue = sqrt(initialVelocityHorizontal.value!!.pow(2) +
                    initialVelocityVertical.value!!.pow(2))
            recall = true
        }

        // Angles
        if (initialVelocityAngle.value == null && initialVelocityVertical.value != null &&
            initialVelocityAbsolute.value != null
        ) {
            // asin yields radians in [-π/2, π/2], so this angle always falls between -90 and 90
            // degrees. Vertical 4 and absolute 5 give about 53.13.
            initialVelocityAngle.calculatedValue =
                asin((initialVelocityVertical.value!!) / initialVelocityAbsolute.value!!) * 180 / Math.PI
            recall = true
        }

        // X and Y components
        if (initialVelocityHorizontal.value == null && initialVelocityVertical.value != null &&
            initialVelocityAbsolute.value != null
        ) {
            // Only the non-negative square root is taken, so this rule never produces a negative
            // horizontal component.
            initialVelocityHorizontal.calculatedValue =
                sqrt(initialVelocityAbsolute.value!!.pow(2) - initialVelocityVertical.value!!.pow(2))
            recall = true
        }
        if (initialVelocityVertical.value == null && initialVelocityHorizontal.value != null &&
            initialVelocityAbsolute.value != null
        ) {
            // The magnitudes alone do not fix the sign of the vertical component, so a known
            // negative angle selects the negative root and an unknown or non-negative angle
            // selects the positive one. Absolute 5, horizontal 3 and angle -53 give -4.
            if (initialVelocityAngle.value != null && (initialVelocityAngle.value!! < 0)) {
                initialVelocityVertical.calculatedValue =
                    -1 * sqrt(initialVelocityAbsolute.value!!.pow(2) - initialVelocityHorizontal.value!!.pow(
                        2
                    ))
            } else {
                initialVelocityVertical.calculatedValue =
                    sqrt(initialVelocityAbsolute.value!!.pow(2) - initialVelocityHorizontal.value!!.pow(
                        2
                    ))
            }
            recall = true
        }

        if (initialVelocityHorizontal.value == null && initialVelocityAngle.value != null &&
            initialVelocityAbsolute.value != null
        ) {
            // Absolute 20 at 30° gives 20·cos(π/6) ≈ 17.32.
            initialVelocityHorizontal.calculatedValue = initialVelocityAbsolute.value!! *
                    cos(initialVelocityAngle.value!!.times(Math.PI).div(180))
            recall = true
        }
        // Horizontal 17.32 at 30° gives 17.32·tan(π/6) ≈ 10. A zero angle is left to the shortcut
        // at the end of the pass.
        if (initialVelocityVertical.value == null && initialVelocityAngle.value != null &&
            initialVelocityHorizontal.value != null && initialVelocityAngle.value != 0.0
        ) {
            initialVelocityVertical.calculatedValue = initialVelocityHorizontal.value!! *
                    tan(initialVelocityAngle.value!!.times(Math.PI).div(180))
            recall = true
        }
        // Zero is excluded because tan(0) is 0 and would be the divisor here. Vertical 10 at 30°
        // gives 10/tan(π/6) ≈ 17.32.
        if (initialVelocityHorizontal.value == null && initialVelocityAngle.value != null &&
            initialVelocityVertical.value != null && initialVelocityAngle.value != 0.0
        ) {
            initialVelocityHorizontal.calculatedValue = initialVelocityVertical.value!! /
                    tan(initialVelocityAngle.value!!.times(Math.PI).div(180))
            recall = true
        }

        // The final-velocity blocks repeat the initial-velocity rules one for one, with the same
        // sign choice from the angle and the same zero-angle guards.
        if (finalVelocityAbsolute.value == null && finalVelocityHorizontal.value != null &&
            finalVelocityVertical.value != null
        ) {
            finalVelocityAbsolute.calculatedValue = sqrt(finalVelocityHorizontal.value!!.pow(2) +
                    finalVelocityVertical.value!!.pow(2))
            recall = true
        }

        if (finalVelocityAngle.value == null && finalVelocityVertical.value != null &&
            finalVelocityAbsolute.value != null
        ) {
            finalVelocityAngle.calculatedValue =
                asin((finalVelocityVertical.value!!) / finalVelocityAbsolute.value!!) * 180 / Math.PI
            recall = true
        }
        if (finalVelocityHorizontal.value == null && finalVelocityVertical.value != null &&
            finalVelocityAbsolute.value != null
        ) {
            finalVelocityHorizontal.calculatedValue =
                sqrt(finalVelocityAbsolute.value!!.pow(2) - finalVelocityVertical.value!!.pow(2))
            recall = true
        }
        if (finalVelocityVertical.value == null && finalVelocityHorizontal.value != null &&
            finalVelocityAbsolute.value != null
        ) {
            // Same sign rule as for the initial vertical component: only a known negative final
            // angle gives a downward component.
            if (finalVelocityAngle.value != null && (finalVelocityAngle.value!! < 0)) {
                finalVelocityVertical.calculatedValue =
                    -1 * sqrt(finalVelocityAbsolute.value!!.pow(2) - finalVelocityHorizontal.value!!.pow(
                        2
                    ))
            } else {
                finalVelocityVertical.calculatedValue =
                    sqrt(finalVelocityAbsolute.value!!.pow(2) - finalVelocityHorizontal.value!!.pow(
                        2
                    ))
            }
            recall = true
        }

        if (finalVelocityHorizontal.value == null && finalVelocityAngle.value != null &&
            finalVelocityAbsolute.value != null
        ) {
            finalVelocityHorizontal.calculatedValue = finalVelocityAbsolute.value!! *
                    cos(finalVelocityAngle.value!!.times(Math.PI).div(180))
            recall = true
        }
        if (finalVelocityVertical.value == null && finalVelocityAngle.value != null &&
            finalVelocityHorizontal.value != null && finalVelocityAngle.value != 0.0
        ) {
            finalVelocityVertical.calculatedValue = finalVelocityHorizontal.value!! *
                    tan(finalVelocityAngle.value!!.times(Math.PI).div(180))
            recall = true
        }
        if (finalVelocityHorizontal.value == null && finalVelocityAngle.value != null &&
            finalVelocityVertical.value != null && finalVelocityAngle.value != 0.0
        ) {
            finalVelocityHorizontal.calculatedValue = finalVelocityVertical.value!! /
                    tan(finalVelocityAngle.value!!.times(Math.PI).div(180))
            recall = true
        }

        // The horizontal relation v = u + a·t is solved here for each of its four quantities in
        // turn. u 2, a 3 and t 4 give v 14.
        if (finalVelocityHorizontal.value == null && initialVelocityHorizontal.value != null &&
            accelerationHorizontal.value != null && time.value != null
        ) {
            finalVelocityHorizontal.calculatedValue =
                (accelerationHorizontal.value!! * time.value!!) + initialVelocityHorizontal.value!!
            recall = true
        }
        if (initialVelocityHorizontal.value == null && finalVelocityHorizontal.value != null &&
            accelerationHorizontal.value != null && time.value != null
        ) {
            // Rearranged for u: v 14, a 3 and t 4 give 14 − 12 = 2.
            initialVelocityHorizontal.calculatedValue = finalVelocityHorizontal.value!! -
                    (accelerationHorizontal.value!! * time.value!!)
            recall = true
        }
        // The acceleration is the divisor, so zero is excluded, since the velocities then carry no
        // information about time. v 14, u 2 and a 3 give 4.
        if (time.value == null && initialVelocityHorizontal.value != null &&
            accelerationHorizontal.value != null && finalVelocityHorizontal.value != null &&
            accelerationHorizontal.value != 0.0
        ) {
            time.calculatedValue =
                (finalVelocityHorizontal.value!! - initialVelocityHorizontal.value!!) / accelerationHorizontal.value!!
            recall = true
        }
        // Time is the divisor, so zero is excluded. u 2, v 14 and t 4 give a 3.
        if (accelerationHorizontal.value == null && initialVelocityHorizontal.value != null &&
            finalVelocityHorizontal.value != null && time.value != null && time.value != 0.0
        ) {
            accelerationHorizontal.calculatedValue =
                (finalVelocityHorizontal.value!! - initialVelocityHorizontal.value!!) / time.value!!
            recall = true
        }

        // The same four rules on the vertical axis. u 10, a -9.80665 and t 1 give v ≈ 0.193.
        if (finalVelocityVertical.value == null && initialVelocityVertical.value != null &&
            accelerationVertical.value != null && time.value != null
        ) {
            finalVelocityVertical.calculatedValue =
                (accelerationVertical.value!! * time.value!!) + initialVelocityVertical.value!!
            recall = true
        }
        if (initialVelocityVertical.value == null && finalVelocityVertical.value != null &&
            accelerationVertical.value != null && time.value != null
        ) {
            initialVelocityVertical.calculatedValue = finalVelocityVertical.value!! -
                    (accelerationVertical.value!! * time.value!!)
            recall = true
        }
        // Runs only if time still has no value, so a time already found from the horizontal axis
        // is not replaced here.
        if (time.value == null && initialVelocityVertical.value != null &&
            accelerationVertical.value != null && finalVelocityVertical.value != null &&
            accelerationVertical.value != 0.0
        ) {
            time.calculatedValue =
                (finalVelocityVertical.value!! - initialVelocityVertical.value!!) / accelerationVertical.value!!
            recall = true
        }
        if (accelerationVertical.value == null && initialVelocityVertical.value != null &&
            finalVelocityVertical.value != null && time.value != null && time.value != 0.0
        ) {
            accelerationVertical.calculatedValue =
                (finalVelocityVertical.value!! - initialVelocityVertical.value!!) / time.value!!
            recall = true
        }


        // Displacement s = u·t + ½·a·t². u 2, t 3 and a 4 give 6 + 18 = 24.
        if (distanceHorizontal.value == null && initialVelocityHorizontal.value != null &&
            time.value != null && accelerationHorizontal.value != null
        ) {
            distanceHorizontal.calculatedValue =
                initialVelocityHorizontal.value!! * time.value!! +
                        (0.5 * accelerationHorizontal.value!! * time.value!! * time.value!!)
            recall = true
        }
        if (initialVelocityHorizontal.value == null && distanceHorizontal.value != null &&
            time.value != null && accelerationHorizontal.value != null && time.value != 0.0
        ) {
            // The same relation solved for u as (2s − a·t²)/(2t). s 24, a 4 and t 3 give (48 −
            // 36)/6 = 2.
            initialVelocityHorizontal.calculatedValue = (2 * distanceHorizontal.value!! -
                    ((accelerationHorizontal.value!! * time.value!!) * time.value!!)
                    ) / (2 * time.value!!)
            recall = true
        }
        if (accelerationHorizontal.value == null && initialVelocityHorizontal.value != null &&
            time.value != null && distanceHorizontal.value != null && time.value != 0.0
        ) {
            // Solved for a as 2(s − u·t)/t². s 24, u 2 and t 3 give 2·18/9 = 4.
            accelerationHorizontal.calculatedValue = 2 * (distanceHorizontal.value!! -
                    (time.value!! * initialVelocityHorizontal.value!!)) /
                    (time.value!! * time.value!!)
            recall = true
        }
        // Solves s = u·t + ½·a·t² for t. With zero acceleration the equation is linear and t =
        // s/u; otherwise one of the two quadratic roots is chosen.
        if (time.value == null && initialVelocityHorizontal.value != null  &&
            distanceHorizontal.value != null && accelerationHorizontal.value != null){

            if (accelerationHorizontal.value == 0.0) {
                // s 12 and u 4 give 3.
                time.calculatedValue = distanceHorizontal.value!! / initialVelocityHorizontal.value!!
            } else {
                // Pick the non-negative root of the quadratic when there is one
                if ((sqrt(2.0 * accelerationHorizontal.value!! * distanceHorizontal.value!!
                        + initialVelocityHorizontal.value!!*initialVelocityHorizontal.value!!) - initialVelocityHorizontal.value!!)/accelerationHorizontal.value!! >= 0){
                    // For a 2, s 12 and u 2: √(48 + 4) ≈ 7.211, and (7.211 − 2)/2 ≈ 2.606 is ≥ 0,
                    // so t ≈ 2.606. Check: 2·2.606 + 2.606² ≈ 12.
                    time.calculatedValue = (sqrt(2.0 * accelerationHorizontal.value!! * distanceHorizontal.value!!
                            + initialVelocityHorizontal.value!!*initialVelocityHorizontal.value!!)
                            - initialVelocityHorizontal.value!!) / accelerationHorizontal.value!!
                } else {
                    // The other root. For a -2, s -3 and u 1: √13 ≈ 3.606, and the first root
                    // (3.606 − 1)/-2 ≈ -1.303 is negative, so t = −(3.606 + 1)/-2 ≈ 2.303. Check:
                    // 2.303 − 2.303² ≈ -3.
                    time.calculatedValue = -1 * (sqrt(2.0 * accelerationHorizontal.value!! * distanceHorizontal.value!!
                            + initialVelocityHorizontal.value!!*initialVelocityHorizontal.value!!)
                            + initialVelocityHorizontal.value!!) / accelerationHorizontal.value!!
                }
            }
            recall = true
        }

        // Vertical displacement. u 10, t 2 and a -9.80665 give 20 − 19.613 ≈ 0.387.
        if (distanceVertical.value == null && initialVelocityVertical.value != null &&
            time.value != null && accelerationVertical.value != null
        ) {
            distanceVertical.calculatedValue =
                initialVelocityVertical.value!! * time.value!! +
                        (0.5 * accelerationVertical.value!! * time.value!! * time.value!!)
            recall = true
        }
        if (initialVelocityVertical.value == null && distanceVertical.value != null &&
            time.value != null && accelerationVertical.value != null && time.value != 0.0
        ) {
            // Solved for u, with zero time excluded as the divisor. s 0.387, a -9.80665 and t 2
            // give back about 10.
            initialVelocityVertical.calculatedValue = (2 * distanceVertical.value!! -
                    ((accelerationVertical.value!! * time.value!!) * time.value!!)
                    ) / (2 * time.value!!)
            recall = true
        }
        if (accelerationVertical.value == null && initialVelocityVertical.value != null &&
            time.value != null && distanceVertical.value != null && time.value != 0.0
        ) {
            // Solved for a. s 0.387, u 10 and t 2 give 2·(0.387 − 20)/4 ≈ -9.81.
            accelerationVertical.calculatedValue = 2 * (distanceVertical.value!! -
                    (time.value!! * initialVelocityVertical.value!!)) /
                    (time.value!! * time.value!!)
            recall = true
        }
        // Same quadratic as the horizontal time step, using the vertical axis. It runs only if
        // time is still null at this point. At a level landing (s = 0) under downward
        // acceleration the first root is the launch, 0, so the other root, the flight time, is
        // taken.
        if (time.value == null && initialVelocityVertical.value != null  &&
            distanceVertical.value != null && accelerationVertical.value != null){

            // Zero vertical acceleration makes the relation linear. s 6 and u 3 give 2.
            if (accelerationVertical.value == 0.0){
                time.calculatedValue = distanceVertical.value!! / initialVelocityVertical.value!!
            } else {
                if ((sqrt(2.0 * accelerationVertical.value!! * distanceVertical.value!!
                            + initialVelocityVertical.value!!*initialVelocityVertical.value!!) - initialVelocityVertical.value!!)/accelerationVertical.value!! >= 0
                    && (distanceVertical.value != 0.0 || accelerationVertical.value!! > 0)){
                    // For u 10, a -9.80665 and s 3: √(100 − 58.84) ≈ 6.416, and (6.416 −
                    // 10)/-9.80665 ≈ 0.366 is ≥ 0 with s ≠ 0. The earlier, rising crossing of
                    // height 3 is therefore taken.
                    time.calculatedValue = (sqrt(2.0 * accelerationVertical.value!! * distanceVertical.value!!
                            + initialVelocityVertical.value!!*initialVelocityVertical.value!!)
                            - initialVelocityVertical.value!!) / accelerationVertical.value!!
                } else {
                    // For u 10, a -9.80665 and s 0, the first root is (10 − 10)/a, which is 0, but
                    // s = 0 with a < 0 rejects it. So t = −(10 + 10)/-9.80665 ≈ 2.039.
                    time.calculatedValue = -1 * (sqrt(2.0 * accelerationVertical.value!! * distanceVertical.value!!
                            + initialVelocityVertical.value!!*initialVelocityVertical.value!!)
                            + initialVelocityVertical.value!!) / accelerationVertical.value!!
                }
            }
            recall = true
        }

        // v² = u² + 2as solved for v, and only the non-negative root is used. u 3, a 2 and s 4
        // give √25 = 5. If the value under the root is negative, kotlin.math.sqrt returns NaN, and
        // that is what is stored.
        if (finalVelocityHorizontal.value == null && initialVelocityHorizontal.value != null &&
            accelerationHorizontal.value != null && distanceHorizontal.value != null
        ) {
            finalVelocityHorizontal.calculatedValue =
                sqrt(2.0 * accelerationHorizontal.value!! * distanceHorizontal.value!!
                        + initialVelocityHorizontal.value!!*initialVelocityHorizontal.value!!)
            recall = true
        }
        if (initialVelocityHorizontal.value == null && finalVelocityHorizontal.value != null &&
            accelerationHorizontal.value != null && distanceHorizontal.value != null
        ) {
            // Inverse of the rule above, again the non-negative root only. v 5, a 2 and s 4 give
            // √(25 − 16) = 3.
            initialVelocityHorizontal.calculatedValue =
                sqrt(finalVelocityHorizontal.value!!*finalVelocityHorizontal.value!! -
                        2 * accelerationHorizontal.value!! * distanceHorizontal.value!!)
            recall = true
        }
        if (accelerationHorizontal.value == null && initialVelocityHorizontal.value != null &&
            finalVelocityHorizontal.value != null && distanceHorizontal.value != null && distanceHorizontal.value != 0.0
        ) {
            // Zero distance is excluded as the divisor. u 3, v 5 and s 4 give (25 − 9)/8 = 2.
            accelerationHorizontal.calculatedValue =
                (finalVelocityHorizontal.value!!*finalVelocityHorizontal.value!! -
                        initialVelocityHorizontal.value!!*initialVelocityHorizontal.value!!) /
                        (2 * distanceHorizontal.value!!)
            recall = true
        }
        if (distanceHorizontal.value == null && initialVelocityHorizontal.value != null &&
            accelerationHorizontal.value != null && finalVelocityHorizontal.value != null && accelerationHorizontal.value != 0.0
        ) {
            // Zero acceleration is excluded as the divisor. u 3, v 5 and a 2 give 16/4 = 4.
            distanceHorizontal.calculatedValue =
                (finalVelocityHorizontal.value!!*finalVelocityHorizontal.value!! -
                        initialVelocityHorizontal.value!!*initialVelocityHorizontal.value!!) /
                        (2 * accelerationHorizontal.value!!)
            recall = true
        }

        if (finalVelocityVertical.value == null && initialVelocityVertical.value != null &&
            accelerationVertical.value != null && distanceVertical.value != null
        ) {

            // At a level landing the vertical velocity mirrors the initial one, v = -u, so the root
            // takes the sign opposite to u's.
            if (distanceVertical.value!! == 0.0 && initialVelocityVertical.value!! <= 0){
                // For u -5 and s 0 the result is √25 = 5, the upward mirror of the launch
                // velocity.
                finalVelocityVertical.calculatedValue =
                    sqrt(2.0 * accelerationVertical.value!! * distanceVertical.value!!
                            + initialVelocityVertical.value!!*initialVelocityVertical.value!!)
            } else{
                // Every case except a level landing with u ≤ 0 takes the negative root. u 10 and s
                // 0 give -10. u 10, a -9.80665 and s 3 give −√41.16 ≈ -6.416, the falling crossing
                // of that height.
                finalVelocityVertical.calculatedValue =
                    -1*sqrt(2.0 * accelerationVertical.value!! * distanceVertical.value!!
                            + initialVelocityVertical.value!!*initialVelocityVertical.value!!)
            }
            recall = true
        }
        if (initialVelocityVertical.value == null && finalVelocityVertical.value != null &&
            accelerationVertical.value != null && distanceVertical.value != null
        ) {
            // Only the positive root is produced, so a downward initial vertical velocity never
            // comes out of this rule.
            initialVelocityVertical.calculatedValue =
                sqrt(finalVelocityVertical.value!!*finalVelocityVertical.value!! -
                        2 * accelerationVertical.value!! * distanceVertical.value!!)
            recall = true
        }
        if (accelerationVertical.value == null && initialVelocityVertical.value != null &&
            finalVelocityVertical.value != null && distanceVertical.value != null && distanceVertical.value != 0.0
        ) {
            // Zero distance is excluded as the divisor. u 10, v -6.416 and s 3 give (41.16 −
            // 100)/6 ≈ -9.81.
            accelerationVertical.calculatedValue =
                (finalVelocityVertical.value!!*finalVelocityVertical.value!! -
                        initialVelocityVertical.value!!*initialVelocityVertical.value!!) /
                        (2 * distanceVertical.value!!)
            recall = true
        }
        if (distanceVertical.value == null && initialVelocityVertical.value != null &&
            accelerationVertical.value != null && finalVelocityVertical.value != null && accelerationVertical.value != 0.0
        ) {
            // Zero acceleration is excluded as the divisor. u 10, v -6.416 and a -9.80665 give
            // (41.16 − 100)/-19.613 ≈ 3.
            distanceVertical.calculatedValue =
                (finalVelocityVertical.value!!*finalVelocityVertical.value!! -
                        initialVelocityVertical.value!!*initialVelocityVertical.value!!) /
                        (2 * accelerationVertical.value!!)
            recall = true
        }

        // Shortcuts for exact axis angles, which have a zero component. These two blocks do not
        // set recall, so on their own they never start another pass.
        if (initialVelocityVertical.value == null && initialVelocityAngle.value != null &&
            (initialVelocityAngle.value == 0.0 || initialVelocityAngle.value == 180.0)
        ) {
            initialVelocityVertical.calculatedValue = 0
        }
        if (initialVelocityHorizontal.value == null && initialVelocityAngle.value != null &&
            (initialVelocityAngle.value == 90.0 || initialVelocityAngle.value == 270.0)
        ) {
            initialVelocityHorizontal.calculatedValue = 0
        }


        // Recurses with the same boxes in the same order. The call depth grows by one for each
        // pass in which at least one block fired.
        if (recall) {
            reCalcAll(
                initialVelocityHorizontal,
                initialVelocityVertical,
                initialVelocityAngle,
                initialVelocityAbsolute,
                distanceHorizontal,
                distanceVertical,
                accelerationHorizontal,
                accelerationVertical,
                time,
                finalVelocityHorizontal,
                finalVelocityVertical,
                finalVelocityAngle,
                finalVelocityAbsolute
            )
        }
    }

    /**
     * Resets all thirteen fields through clear without recomputing. When the "gravity" preference
     * is on, which it is by default when the key is missing, the horizontal acceleration is then
     * set to 0 and the vertical one to -9.80665 through setValue.
     */
    fun refresh() {
        val initialVelocityHorizontal: PhysicsBox = findViewById(R.id.initialVelocityHorizontal)
        val initialVelocityVertical: PhysicsBox = findViewById(R.id.initialVelocityVertical)
        val initialVelocityAngle: PhysicsBox = findViewById(R.id.initialVelocityAngle)
        val initialVelocityAbsolute: PhysicsBox = findViewById(R.id.initialVelocityAbsolute)
        val distanceHorizontal: PhysicsBox = findViewById(R.id.distanceHorizontal)
        val distanceVertical: PhysicsBox = findViewById(R.id.distanceVertical)
        val accelerationHorizontal: PhysicsBox = findViewById(R.id.accelerationHorizontal)
        val accelerationVertical: PhysicsBox = findViewById(R.id.accelerationVertical)
        val time: PhysicsBox = findViewById(R.id.time)
        val finalVelocityHorizontal: PhysicsBox = findViewById(R.id.finalVelocityHorizontal)
        val finalVelocityVertical: PhysicsBox = findViewById(R.id.finalVelocityVertical)
        val finalVelocityAngle: PhysicsBox = findViewById(R.id.finalVelocityAngle)
        val finalVelocityAbsolute: PhysicsBox = findViewById(R.id.finalVelocityAbsolute)

        initialVelocityHorizontal.clear()
        initialVelocityVertical.clear()
        initialVelocityAngle.clear()
        initialVelocityAbsolute.clear()
        distanceHorizontal.clear()
        distanceVertical.clear()
        accelerationHorizontal.clear()
        accelerationVertical.clear()
        time.clear()
        finalVelocityHorizontal.clear()
        finalVelocityVertical.clear()
        finalVelocityAngle.clear()
        finalVelocityAbsolute.clear()

        val preferences = getPreferences(Context.MODE_PRIVATE)
        if (preferences.getBoolean("gravity", true)) {
            accelerationHorizontal.setValue("0")
            accelerationVertical.setValue("-9.80665")
        }
    }

    /**
     * Writes each field's stringValue under a key equal to the field's name; loadState reads the
     * same keys back. apply queues the write in the background, so this returns before the data
     * reaches disk.
     */
    fun saveState() {
        val initialVelocityHorizontal: PhysicsBox = findViewById(R.id.initialVelocityHorizontal)
        val initialVelocityVertical: PhysicsBox = findViewById(R.id.initialVelocityVertical)
        val initialVelocityAngle: PhysicsBox = findViewById(R.id.initialVelocityAngle)
        val initialVelocityAbsolute: PhysicsBox = findViewById(R.id.initialVelocityAbsolute)
        val distanceHorizontal: PhysicsBox = findViewById(R.id.distanceHorizontal)
        val distanceVertical: PhysicsBox = findViewById(R.id.distanceVertical)
        val accelerationHorizontal: PhysicsBox = findViewById(R.id.accelerationHorizontal)
        val accelerationVertical: PhysicsBox = findViewById(R.id.accelerationVertical)
        val time: PhysicsBox = findViewById(R.id.time)
        val finalVelocityHorizontal: PhysicsBox = findViewById(R.id.finalVelocityHorizontal)
        val finalVelocityVertical: PhysicsBox = findViewById(R.id.finalVelocityVertical)
        val finalVelocityAngle: PhysicsBox = findViewById(R.id.finalVelocityAngle)
        val finalVelocityAbsolute: PhysicsBox = findViewById(R.id.finalVelocityAbsolute)

        val preferences = getPreferences(Context.MODE_PRIVATE) ?: return

        with(preferences.edit()) {
            putString("initialVelocityHorizontal", initialVelocityHorizontal.stringValue)
            putString("initialVelocityVertical", initialVelocityVertical.stringValue)
            putString("initialVelocityAngle", initialVelocityAngle.stringValue)
            putString("initialVelocityAbsolute", initialVelocityAbsolute.stringValue)
            putString("distanceHorizontal", distanceHorizontal.stringValue)
            putString("distanceVertical", distanceVertical.stringValue)
            putString("accelerationHorizontal", accelerationHorizontal.stringValue)
            putString("accelerationVertical", accelerationVertical.stringValue)
            putString("time", time.stringValue)
            putString("finalVelocityHorizontal", finalVelocityHorizontal.stringValue)
            putString("finalVelocityVertical", finalVelocityVertical.stringValue)
            putString("finalVelocityAngle", finalVelocityAngle.stringValue)
            putString("finalVelocityAbsolute", finalVelocityAbsolute.stringValue)
            apply()
        }
    }

    /**
     * Restores the fields from the keys saveState writes. A missing key yields null and leaves
     * that field as it is. Nothing is recomputed here. Afterwards the ad box is hidden if the paid
     * flag is 2.
     */
    fun loadState() {
        val initialVelocityHorizontal: PhysicsBox = findViewById(R.id.initialVelocityHorizontal)
        val initialVelocityVertical: PhysicsBox = findViewById(R.id.initialVelocityVertical)
        val initialVelocityAngle: PhysicsBox = findViewById(R.id.initialVelocityAngle)
        val initialVelocityAbsolute: PhysicsBox = findViewById(R.id.initialVelocityAbsolute)
        val distanceHorizontal: PhysicsBox = findViewById(R.id.distanceHorizontal)
        val distanceVertical: PhysicsBox = findViewById(R.id.distanceVertical)
        val accelerationHorizontal: PhysicsBox = findViewById(R.id.accelerationHorizontal)
        val accelerationVertical: PhysicsBox = findViewById(R.id.accelerationVertical)
        val time: PhysicsBox = findViewById(R.id.time)
        val finalVelocityHorizontal: PhysicsBox = findViewById(R.id.finalVelocityHorizontal)
        val finalVelocityVertical: PhysicsBox = findViewById(R.id.finalVelocityVertical)
        val finalVelocityAngle: PhysicsBox = findViewById(R.id.finalVelocityAngle)
        val finalVelocityAbsolute: PhysicsBox = findViewById(R.id.finalVelocityAbsolute)

        val preferences = getPreferences(Context.MODE_PRIVATE)

        val initialVelocityHorizontalText = preferences.getString("initialVelocityHorizontal", null)
        if (initialVelocityHorizontalText != null) {
            initialVelocityHorizontal.setValue(initialVelocityHorizontalText)
        }

        val initialVelocityVerticalText = preferences.getString("initialVelocityVertical", null)
        if (initialVelocityVerticalText != null) {
            initialVelocityVertical.setValue(initialVelocityVerticalText)
        }

        val initialVelocityAngleText = preferences.getString("initialVelocityAngle", null)
        if (initialVelocityAngleText != null) {
            initialVelocityAngle.setValue(initialVelocityAngleText)
        }

        val initialVelocityAbsoluteText = preferences.getString("initialVelocityAbsolute", null)
        if (initialVelocityAbsoluteText != null) {
            initialVelocityAbsolute.setValue(initialVelocityAbsoluteText)
        }

        val distanceHorizontalText = preferences.getString("distanceHorizontal", null)
        if (distanceHorizontalText != null) {
            distanceHorizontal.setValue(distanceHorizontalText)
        }

        val distanceVerticalText = preferences.getString("distanceVertical", null)
        if (distanceVerticalText != null) {
            distanceVertical.setValue(distanceVerticalText)
        }

        val accelerationHorizontalText = preferences.getString("accelerationHorizontal", null)
        if (accelerationHorizontalText != null) {
            accelerationHorizontal.setValue(accelerationHorizontalText)
        }

        val accelerationVerticalText = preferences.getString("accelerationVertical", null)
        if (accelerationVerticalText != null) {
            accelerationVertical.setValue(accelerationVerticalText)
        }

        val timeText = preferences.getString("time", null)
        if (timeText != null) {
            time.setValue(timeText)
        }

        val finalVelocityHorizontalText = preferences.getString("finalVelocityHorizontal", null)
        if (finalVelocityHorizontalText != null) {
            finalVelocityHorizontal.setValue(finalVelocityHorizontalText)
        }

        val finalVelocityVerticalText = preferences.getString("finalVelocityVertical", null)
        if (finalVelocityVerticalText != null) {
            finalVelocityVertical.setValue(finalVelocityVerticalText)
        }

        val finalVelocityAngleText = preferences.getString("finalVelocityAngle", null)
        if (finalVelocityAngleText != null) {
            finalVelocityAngle.setValue(finalVelocityAngleText)
        }

        val finalVelocityAbsoluteText = preferences.getString("finalVelocityAbsolute", null)
        if (finalVelocityAbsoluteText != null) {
            finalVelocityAbsolute.setValue(finalVelocityAbsoluteText)
        }

        val adbox: LinearLayout = findViewById(R.id.adbox)
        // The paid flag is written with the value 2 by the purchase listener in
        // setupBillingClient. Any other value, including the default 0, leaves the ad box visible.
        if (preferences.getInt("paid", 0) == 2) {
            adbox.visibility = View.GONE
        }
    }

    /**
     * The mode string is stored before it is applied, so the next onCreate reapplies exactly this
     * string.
     */
    fun saveDarkMode(mode: String) {
        val preferences = getPreferences(Context.MODE_PRIVATE) ?: return
        with(preferences.edit()) {
            putString("darkmode", mode)
            apply()
        }
        updateDarkMode(mode)
    }

    /**
     * Compares the string with three resource strings. A value that matches none of them leaves
     * the current night mode unchanged.
     */
    private fun updateDarkMode(mode: String) {
        when (mode) {
            resources.getString(R.string.dark) -> {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
            resources.getString(R.string.light) -> {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
            resources.getString(R.string.none) -> {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            }
        }
    }

    /**
     * Opens the store listing for a package id, first through the market: scheme handled by a
     * store app. If starting that activity throws any Exception, for example because no app
     * handles the scheme, it retries with the web listing. An exception from that second start is
     * not caught.
     */
    fun openStore(id: String) {
        try {
            val myIntent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=$id")
            )
            startActivity(
                myIntent
            )
        } catch (anfe: Exception) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$id")
                )
            )
        }
    }

    /**
     * Removes the given category from the settings screen once the paid flag is 2; otherwise the
     * screen is left unchanged.
     */
    fun hideIAP(screen: PreferenceScreen, cat: PreferenceCategory) {
        val preferences = getPreferences(Context.MODE_PRIVATE)
        if (preferences.getInt("paid", 0) == 2) {
            screen.removePreference(cat)
        }
    }

    /**
     * Wires the purchase listener, builds the client and starts the asynchronous connection.
     * Product details are queried only after setup reports OK.
     */
    private fun setupBillingClient() {
        purchasesUpdatedListener =
            PurchasesUpdatedListener { billingResult, purchases ->
                if (((billingResult.responseCode == BillingClient.BillingResponseCode.OK)
                    || (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED))
                    && purchases != null
                ) {
                    for (purchase in purchases) {
                        // Only completed purchases that are not yet acknowledged set the flag.
                        // Pending purchases are skipped here, and so are purchases that were
                        // already acknowledged.
                        if ((purchase.purchaseState == Purchase.PurchaseState.PURCHASED) && !purchase.isAcknowledged) {
                            // The flag is written before acknowledgement starts and does not
                            // depend on its result.
                            val editor: SharedPreferences.Editor = getPreferences(Context.MODE_PRIVATE).edit()
                            editor.putInt("paid", 2)
                            editor.apply()
                            // Acknowledge the purchase if it hasn't already been acknowledged.
                            GlobalScope.launch {
                                acknowledgePurchase(purchase)
                            }
                        }
                    }
                }
            }

        // enablePendingPurchases is required by the billing library before build. The listener set
        // here receives the purchases made through launchBillingFlow.
        billingClient = BillingClient.newBuilder(this)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases()
            .build()

        // startConnection returns at once, and the callback below decides whether product details
        // are loaded.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready; load the product details.
                    GlobalScope.launch {
                        querySkuDetails()
                    }
                }
            }

            // Disconnection is not handled, and iapsku keeps whatever value was last loaded.
            override fun onBillingServiceDisconnected() {
            }
        })
    }

    /**
     * Queries the single in-app product "removeallads" on the IO dispatcher through the billing
     * library's Kotlin extension. It then stores the first entry of the result in iapsku, or null
     * when the result has no list.
     */
    suspend fun querySkuDetails() {
        val skuList = ArrayList<String>()
        skuList.add("removeallads")

        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)

        // leverage querySkuDetails Kotlin extension function
        val skuDetailsResult = withContext(Dispatchers.IO) {
            billingClient.querySkuDetails(params.build())
        }

        // Process the result.
        iapsku = skuDetailsResult.skuDetailsList?.get(0)
    }

    /**
     * Acknowledges using the purchase token, on the IO dispatcher. The result is kept only in a
     * local variable.
     */
    internal suspend fun acknowledgePurchase(purchase: Purchase) {
        val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
        val ackPurchaseResult = withContext(Dispatchers.IO) {
            billingClient.acknowledgePurchase(acknowledgePurchaseParams.build())
        }
    }

    /**
     * Opens the purchase screen for iapsku and does nothing while it is null. The outcome is
     * delivered to purchasesUpdatedListener, not returned from this call.
     */
    fun inAppPurchase() {
        if (iapsku != null) {
            val billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(iapsku!!)
                .build()

            billingClient.launchBillingFlow(this, billingFlowParams).responseCode
        }
    }
}
