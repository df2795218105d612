/*
 * Renders a plain and a ringed CrewSwatch of size 40 side by side at mdpi, draws the window to a
 * bitmap and samples its pixels. The test treats the first swatch as x 0 to 39 and the second as x
 * 40 to 79, measured from the content view's top-left corner.
 */
package com.talvenia.app.ui

import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.talvenia.app.drawWindow
import com.talvenia.app.ui.components.CrewSwatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** JOB 23: the swatch is a filled circle in the crew colour; its ring is drawn over the edge. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "mdpi")
class CrewSwatchTest {
    @Test
    fun drawsTheSwatchWithAndWithoutItsRing() {
        val red = Color(0xFFFF0000)
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val activity = controller.get()
        activity.setContent { Row { CrewSwatch(red, size = 40); CrewSwatch(red, size = 40, ring = true) } }
        // Runs pending main-thread work so composition and layout finish before drawing.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val bitmap = activity.drawWindow()
        // The content view's vertical offset in the window; adding it makes y coordinates relative
        // to the swatches.
        val top = IntArray(2).also { activity.findViewById<View>(android.R.id.content)!!.getLocationInWindow(it) }[1]
        fun at(x: Int, y: Int) = bitmap.getPixel(x, top + y)
        assertEquals(red.toArgb(), at(20, 20))
        assertEquals(red.toArgb(), at(60, 20))
        // (1,1) lies outside a circle filling the 40 px square, so it must not be red.
        assertNotEquals(red.toArgb(), at(1, 1))
        // The ring shows along the circle's edge only: the two swatches differ there.
        val differing = (0 until 40).sumOf { x -> (0 until 40).count { y -> at(x, y) != at(x + 40, y) } }
        assertTrue(differing > 0)
        controller.pause().stop().destroy()
    }
}
