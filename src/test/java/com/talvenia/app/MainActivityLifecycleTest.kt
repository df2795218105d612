/*
 * Builds MainActivity under Robolectric with native graphics, checks that setup leaves it running
 * rather than finishing, then pauses, stops and destroys it so teardown code runs too.
 */
package com.talvenia.app

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityLifecycleTest {
    @Test
    fun buildsThroughItsLifecycle() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(!controller.get().isFinishing)
        controller.pause().stop().destroy()
    }
}
