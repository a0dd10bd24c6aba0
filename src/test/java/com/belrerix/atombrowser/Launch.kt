/*
 * Mimics a launcher: starts the package's launch activity, lets two seconds of looper time pass,
 * then starts the activity it launched and prints that activity's class name and its WebView's
 * last loaded URL.
 */
package com.belrerix.atombrowser

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The start (`mvn -q test -Dtest=Launch`): a launcher's part, with Robolectric as the phone. */
@RunWith(RobolectricTestRunner::class)
class Launch {
    /**
     * Loads the activity class named by the intent's component by reflection and runs its full
     * setup lifecycle; an intent without a component throws.
     */
    private fun start(intent: Intent) =
        Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get()

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val splash = start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val activity = start(shadowOf(splash).nextStartedActivity)
        println(activity.javaClass.simpleName)
        println(shadowOf(activity.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
    }
}
