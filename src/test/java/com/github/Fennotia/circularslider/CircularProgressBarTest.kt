/*
 * Runs the dial under Robolectric and checks both the text it shows and the values it reports.
 * setDial hosts it in a Box tagged "dial" and records the host View. touch sends gestures to that
 * node, and onProgress keeps each reported value in passed for assertPassed. Expected values
 * follow from the angle clockwise from the top: 25.83 % is 93 of 360 degrees, which is what a tap
 * at the right edge, 90 degrees round, reports.
 */
package com.github.Fennotia.circularslider

import android.view.View
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.TouchInjectionScope
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.drawToBitmap
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.github.Fennotia.circularslider.ui.DullPurple
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import kotlin.math.roundToInt

/**
 * NATIVE graphics mode makes drawToBitmap paint real pixels, which the colour tests read through
 * pixelAt.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CircularProgressBarTest {
    @get:Rule
    val rule = createComposeRule()

    /** The last value the dial passed to its callback. */
    private var passed: Float? = null
    /**
     * JUnit builds a new instance for each test, so passed starts as null in each one.
     */
    private val onProgress: (Float) -> Unit = { passed = it }
    private lateinit var view: View

    /** Places the dial as an app's content would, tagged so that touches can find it. */
    private fun setDial(dial: @Composable () -> Unit) = rule.setContent {
        view = LocalView.current
        Box(Modifier.testTag("dial")) { dial() }
    }

    /** A point of the dial as fractions of its width and height, kept a pixel off its edges. */
    private fun TouchInjectionScope.at(x: Float, y: Float) = Offset(2 + x * (width - 4), 2 + y * (height - 4))

    private fun touch(block: TouchInjectionScope.() -> Unit) = rule.onNodeWithTag("dial").performTouchInput(block)

    private fun shows(text: String) = rule.onNodeWithText(text).assertExists()

    /**
     * passed!! fails the test with an exception when the callback never fired.
     */
    private fun assertPassed(expected: Float, tolerance: Float) = assertEquals(expected, passed!!, tolerance)

    @Test
    fun staticValueIsShownAndPassedOn() {
        setDial { CircularProgressBar(isDisabled = true, staticProgress = 25f, currentProgressToBeReturned = onProgress) }
        shows("25 %")
        assertPassed(25f, 0f)
    }

    @Test
    fun staticHundredSettles() {
        setDial { CircularProgressBar(isDisabled = true, staticProgress = 100f, currentProgressToBeReturned = onProgress) }
        rule.waitForIdle()
        shows("100 %")
        assertPassed(100f, 0f)
    }

    @Test
    fun staticValueOutsideRangeIsNotPassedOn() {
        setDial { CircularProgressBar(isDisabled = true, staticProgress = 120f, currentProgressToBeReturned = onProgress) }
        shows("120 %")
        // The value is drawn as given, but the callback never fires for 120, so passed stays null.
        assertNull(passed)
    }

    @Test
    fun tapSetsValueAndTheShownValueFollowsTheSweep() {
        setDial { CircularProgressBar(currentProgressToBeReturned = onProgress) }
        // With the clock held, the sweep toward the tapped value stops where 500 ms leave it. The
        // reported value must then lie strictly between 3 and 25, and the text must show it
        // rounded.
        rule.mainClock.autoAdvance = false
        touch { click(at(1f, 0.5f)) }
        rule.waitForIdle()
        rule.mainClock.advanceTimeBy(500)
        rule.waitForIdle()
        val halfway = passed!!
        assertTrue("halfway $halfway", halfway > 3f && halfway < 25f)
        shows("${halfway.roundToInt()} %")
        // Letting the clock run again finishes the sweep at 25.83, which is shown rounded as 26 %.
        rule.mainClock.autoAdvance = true
        shows("26 %")
        assertPassed(25.83f, 0.2f)
        // The bottom edge is 180 degrees round, so 183 of 360 gives 50.83.
        touch { click(at(0.5f, 1f)) }
        shows("51 %")
        assertPassed(50.83f, 0.2f)
    }

    @Test
    fun tapLeftOfCentreAndNearTheTop() {
        setDial { CircularProgressBar(currentProgressToBeReturned = onProgress) }
        // The left edge is 270 degrees round, and 273 of 360 gives 75.83.
        touch { click(at(0f, 0.5f)) }
        shows("76 %")
        assertPassed(75.83f, 0.2f)
        // Less than 1.5 degrees past the top counts as zero.
        touch { click(at(0.51f, 0f)) }
        shows("0 %")
        assertPassed(0f, 0f)
    }

    @Test
    fun dragMovesTheThumb() {
        setDial { CircularProgressBar(currentProgressToBeReturned = onProgress) }
        // The swipe drags from the top to the right edge. A tolerance of 2 accepts any value from
        // 22 to 26, and the text must be the reported value rounded.
        touch { swipe(at(0.5f, 0f), at(1f, 0.5f), 500) }
        rule.waitForIdle()
        assertPassed(24f, 2f)
        shows("${passed!!.roundToInt()} %")
    }

    @Test
    fun withTapsOffOnlyDragsMove() {
        setDial { CircularProgressBar(onTouchEnabled = false, currentProgressToBeReturned = onProgress) }
        touch { click(at(0.5f, 1f)) }
        shows("0 %")
        touch { swipe(at(0.5f, 0f), at(1f, 0.5f), 500) }
        rule.waitForIdle()
        assertPassed(24f, 2f)
    }

    @Test
    fun withDragsOffASwipeSetsTheValueWhereTheFingerLifts() {
        setDial { CircularProgressBar(onDragEnabled = false, currentProgressToBeReturned = onProgress) }
        // A drag by this distance would turn the thumb about 45 degrees from the top.
        touch { swipe(at(0.5f, 1f), at(1f, 0.5f), 500) }
        // The swipe ends at the right edge, giving the same 25.83 as a tap there.
        shows("26 %")
        assertPassed(25.83f, 0.2f)
    }

    @Test
    fun callersTextReplacesThePercentage() {
        // The text is held in Compose state, so setting it to null at the end recomposes the dial
        // and brings the percentage back.
        var text by mutableStateOf<String?>("7 km")
        setDial { CircularProgressBar(currentUpdatedValue = text, currentProgressToBeReturned = onProgress) }
        touch { click(at(1f, 0.5f)) }
        shows("7 km")
        rule.onNodeWithText("26 %").assertDoesNotExist()
        assertPassed(25.83f, 0.2f)
        text = null
        shows("26 %")
    }

    /** The colour drawn at a point of the dial given as fractions of its width and height. */
    private fun pixelAt(x: Float, y: Float): Int {
        // boundsInRoot gives the node's pixel box in the host view, so each fraction is added to
        // that box's corner. runOnIdle draws only after composition settles.
        val bounds = rule.onNodeWithTag("dial").fetchSemanticsNode().boundsInRoot
        val bitmap = rule.runOnIdle { view.drawToBitmap() }
        return bitmap.getPixel((bounds.left + x * bounds.width).toInt(), (bounds.top + y * bounds.height).toInt())
    }

    @Test
    fun defaultLookDraws() {
        setDial { CircularProgressBar(isDisabled = true, staticProgress = 50f, currentProgressToBeReturned = onProgress) }
        // The dial ring lies between 0.6 and 0.8 of the radius.
        assertEquals(DullPurple.toArgb(), pixelAt(0.15f, 0.5f))
    }

    @Test
    fun nullColoursDrawTheDefaults() {
        setDial {
            CircularProgressBar(
                progressColor = null, startThumbCircleColor = null, thumbColor = null,
                isDisabled = true, staticProgress = 50f, currentProgressToBeReturned = onProgress
            )
        }
        // Null brushes and colour lists fall back to the same dull purple ring as the defaults.
        assertEquals(DullPurple.toArgb(), pixelAt(0.15f, 0.5f))
    }

    @Test
    fun callersLookDraws() {
        setDial {
            CircularProgressBar(
                radiusCircle = 100.dp, percentageFontSize = 12.sp, percentageColor = Color.Black,
                tickColor = Color.Yellow, tickhighlightedColor = Color.Cyan, dialColor = Color.Green,
                progressColor = SolidColor(Color.Red), startThumbCircleColor = listOf(Color.Blue, Color.Magenta),
                thumbColor = listOf(Color.DarkGray, Color.LightGray), trackColor = Color.Blue,
                isDisabled = true, staticProgress = 50f, currentProgressToBeReturned = onProgress
            )
        }
        // Half a turn: the arc covers the right-hand side, from the top round to the bottom.
        assertEquals(Color.Red.toArgb(), pixelAt(0.97f, 0.5f))
        assertEquals(Color.Green.toArgb(), pixelAt(0.15f, 0.5f))
        // The width is in pixels: twice the 100 dp radius, which comes to 200 at the test
        // display's density.
        assertEquals(200f, rule.onNodeWithTag("dial").fetchSemanticsNode().size.width.toFloat(), 1f)
    }
}
