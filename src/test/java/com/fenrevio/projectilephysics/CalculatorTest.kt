/*
 * Drives the calculator screen through typed input and checks what each PhysicsBox derives from
 * the others. Each test types text into boxes with the Screens helpers, then reads either the
 * numeric value or the shown text. Reset and menu choices run between steps, and the expected
 * numbers come from constant-acceleration motion with seeded gravity. AppTest destroys the
 * launched activity after every test.
 */
package com.fenrevio.projectilephysics

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 2, 3 and 4, and the rules that reCalcAll rests on, typed into the boxes as a user would. */
@RunWith(RobolectricTestRunner::class)
class CalculatorTest : AppTest() {
    /**
     * JUnit builds a new instance for each test, so every test starts with its own freshly
     * launched activity.
     */
    private val activity = launch()

    /**
     * The value is null while a box is empty, unparsable or not derivable from the others.
     */
    private fun value(id: Int) = activity.findViewById<PhysicsBox>(id).value

    /**
     * The !! fails the test when no value was derived, and 1e-3 allows for rounded expected
     * values.
     */
    private fun assertValue(expected: Double, id: Int) = assertEquals(expected, value(id)!!, 1e-3)

    @Test
    fun typingFillsEveryDerivableBox() {
        activity.type(R.id.initialVelocityHorizontal, "3")
        activity.type(R.id.initialVelocityVertical, "4")
        // From sqrt(3² + 4²) = 5 and atan(4/3) ≈ 53.13°. Derived boxes show a formatted double,
        // while a typed box keeps its own text "3".
        assertEquals("5.0", activity.shown(R.id.initialVelocityAbsolute))
        assertValue(53.1301, R.id.initialVelocityAngle)
        assertEquals("3", activity.shown(R.id.initialVelocityHorizontal))

        activity.type(R.id.initialVelocityHorizontal, "")
        activity.type(R.id.initialVelocityVertical, "10")
        activity.type(R.id.accelerationVertical, "-9.80665")
        activity.type(R.id.time, "2")
        // s = 10·2 + ½·(−9.80665)·2² = 20 − 19.6133 = 0.3867, and v = 10 − 9.80665·2 = −9.6133.
        assertValue(0.3867, R.id.distanceVertical)
        assertValue(-9.6133, R.id.finalVelocityVertical)
        // With the horizontal component cleared, the absolute velocity can no longer be derived.
        assertNull(value(R.id.initialVelocityAbsolute))

        // A lone "-" does not parse, so time has no value and the distance derived from it is
        // cleared too.
        activity.type(R.id.time, "-")
        assertNull(value(R.id.distanceVertical))
        assertEquals("", activity.shown(R.id.distanceVertical))
    }

    @Test
    fun resetEmptiesTheBoxesAndSeedsGravity() {
        activity.type(R.id.initialVelocityHorizontal, "3")
        activity.type(R.id.initialVelocityVertical, "4")
        activity.type(R.id.accelerationVertical, "-1")
        // Reset seeds accelerationHorizontal with 0 and accelerationVertical with −9.80665, as the
        // asserts below require.
        activity.choose("Reset")
        for (id in listOf(R.id.initialVelocityHorizontal, R.id.initialVelocityVertical, R.id.initialVelocityAbsolute,
                R.id.initialVelocityAngle, R.id.time)) {
            assertEquals("", activity.shown(id))
        }
        assertEquals("0", activity.shown(R.id.accelerationHorizontal))
        assertEquals("-9.80665", activity.shown(R.id.accelerationVertical))
    }

    @Test
    fun inputsSurviveLeavingTheCalculatorAndANewStart() {
        activity.type(R.id.initialVelocityHorizontal, "3")
        activity.type(R.id.initialVelocityVertical, "4")
        // Going to About and back rebuilds the calculator view, and the typed text must come back
        // with it.
        activity.choose("About")
        activity.onSupportNavigateUp()
        idle()
        assertEquals("3", activity.shown(R.id.initialVelocityHorizontal))

        // After the first activity is destroyed, the new one must still show the inputs and the
        // derived 5.0.
        destroyStarted()
        val again = launch()
        assertEquals("4", again.shown(R.id.initialVelocityVertical))
        assertEquals("5.0", again.shown(R.id.initialVelocityAbsolute))
    }

    @Test
    fun aKnownNegativeAngleMakesTheVerticalComponentNegative() {
        activity.type(R.id.initialVelocityAbsolute, "5")
        // |v| = 5 and vx = 3 fix only |vy| = 4, so the sign of the typed angle picks −4 or +4.
        activity.type(R.id.initialVelocityHorizontal, "3")
        activity.type(R.id.initialVelocityAngle, "-10")
        assertValue(-4.0, R.id.initialVelocityVertical)
        activity.type(R.id.initialVelocityAngle, "10")
        assertValue(4.0, R.id.initialVelocityVertical)
    }

    @Test
    fun aLevelLandingMirrorsTheInitialVelocity() {
        // With no height change, the landing velocity keeps its size and mirrors the angle: 30°
        // in, −30° out at 10.
        activity.type(R.id.distanceVertical, "0")
        activity.type(R.id.initialVelocityAngle, "30")
        activity.type(R.id.initialVelocityAbsolute, "10")
        assertValue(-30.0, R.id.finalVelocityAngle)
        assertValue(10.0, R.id.finalVelocityAbsolute)

        activity.choose("Reset")
        activity.type(R.id.distanceVertical, "0")
        // The vertical acceleration is the −9.80665 seeded by Reset, so t = 2·10/9.80665 ≈ 2.0394
        // and the final vy = −10.
        activity.type(R.id.initialVelocityVertical, "10")
        assertValue(2.0394, R.id.time)
        assertValue(-10.0, R.id.finalVelocityVertical)
    }

    @Test
    fun timeFromDistanceTakesTheNonNegativeRoot() {
        activity.type(R.id.initialVelocityVertical, "10")
        activity.type(R.id.accelerationVertical, "-9.80665")
        // −5 = 10t − 4.903325t² gives t = (10 ± 14.0735)/9.80665, which is 2.4548 or −0.4148, and
        // only the non-negative root is kept.
        activity.type(R.id.distanceVertical, "-5")
        assertValue(2.4548, R.id.time)

        activity.choose("Reset")
        activity.type(R.id.initialVelocityHorizontal, "3")
        // Reset sets ax = 0, so t = 6 / 3 = 2.
        activity.type(R.id.distanceHorizontal, "6")
        assertValue(2.0, R.id.time)
    }

    @Test
    fun zeroDivisorsAreSkipped() {
        activity.type(R.id.initialVelocityHorizontal, "5")
        // vy = 5·tan 0° = 0.
        activity.type(R.id.initialVelocityAngle, "0")
        assertValue(0.0, R.id.initialVelocityVertical)
        activity.type(R.id.initialVelocityHorizontal, "")
        // Deriving vx would divide by tan 0°, so the box stays empty.
        activity.type(R.id.initialVelocityVertical, "0")
        assertNull(value(R.id.initialVelocityHorizontal))

        activity.choose("Reset")
        activity.type(R.id.accelerationHorizontal, "")
        activity.type(R.id.initialVelocityHorizontal, "2")
        activity.type(R.id.finalVelocityHorizontal, "4")
        // a = (4 − 2) / 0 would divide by zero, so no acceleration is derived.
        activity.type(R.id.time, "0")
        assertNull(value(R.id.accelerationHorizontal))

        activity.type(R.id.time, "")
        activity.type(R.id.finalVelocityHorizontal, "2")
        // t = (vf − v0) / a with a = 0 is skipped as well.
        activity.type(R.id.accelerationHorizontal, "0")
        assertNull(value(R.id.time))
    }

    @Test
    fun initialHorizontalVelocityFromFinalVelocityAndDistance() {
        activity.type(R.id.finalVelocityHorizontal, "6")
        activity.type(R.id.accelerationHorizontal, "2")
        activity.type(R.id.distanceHorizontal, "8")
        // v0² = vf² − 2·a·d = 36 − 32 = 4, so v0 = 2.
        assertValue(2.0, R.id.initialVelocityHorizontal)
    }
}
