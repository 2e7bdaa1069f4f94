package com.github.Fennotia.circularslider

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CircularProgressBarTest {
    @get:Rule
    val rule = createComposeRule()

    /** The last value the dial passed to its callback. */
    private var passed: Float? = null
    private val onProgress: (Float) -> Unit = { passed = it }

    /** Places the dial as an app's content would, tagged so that touches can find it. */
    private fun setDial(dial: @Composable () -> Unit) = rule.setContent {
        Box(Modifier.testTag("dial")) { dial() }
    }

    private fun shows(text: String) = rule.onNodeWithText(text).assertExists()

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
}
