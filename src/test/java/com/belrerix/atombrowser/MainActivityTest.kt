/*
 * Checks the splash screen: the image and the text share one animation, and the hand-off to
 * Welcome happens exactly at the two-second mark.
 */
package com.belrerix.atombrowser

import android.os.Looper
import android.view.View
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun splashAnimatesThenHandsOffToWelcomeAfterTwoSeconds() {
        val splash = Robolectric.buildActivity(MainActivity::class.java).create().get()
        val image = shadowOf(splash.findViewById<View>(R.id.images)).animations.single()
        // assertSame shows that both views run the very same Animation instance.
        assertSame(image, shadowOf(splash.findViewById<View>(R.id.text)).animations.single())

        // Waiting 1999 ms and then 1 ms pins the delay to exactly 2000 ms: nothing starts before
        // it, and on the boundary Welcome starts and the splash finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999))
        assertNull(shadowOf(splash).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(Welcome::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }
}
