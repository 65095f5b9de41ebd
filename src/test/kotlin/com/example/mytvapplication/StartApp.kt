/*
 * Walks the app screen by screen. After each activity settles, it prints the visible texts and
 * follows the intent that activity started. On the setup and choice screens it can instead act
 * once like a user to get that intent, and it stops when neither yields one. Each next screen is
 * built from the intent's component class with the intent passed in, so extras reach it. The typed
 * and chosen flags limit each of those screens to one action, so returning to one ends the walk
 * instead of looping.
 */
package com.example.mytvapplication

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import android.widget.RadioGroup
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The README's start command, not a test (run by name only: -Dtest=StartApp). It starts the app's
 * launcher activity under Robolectric, the Android host, and prints what each screen shows.
 * Like a user it types -Dhost, -Dusername and -Dpassword (or -Dm3u) into the setup screen and
 * presses Continue, then picks -Dchoice (tv, movies, shows, favorites, search, settings) on the
 * choice screen. -Dpairing_url points the pairing button at another pairing service.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class StartApp {
    /**
     * Set before the setup screen is filled, so a later visit to that screen is printed but not
     * filled again.
     */
    private var typed = false
    private var chosen = false

    @Test
    fun start() {
        System.getProperty("pairing_url")?.let { prefs().edit().putString("pairing_url", it).commit() }
        var activity: Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        while (true) {
            settle(activity)
            println("\n===== ${activity.javaClass.simpleName} =====")
            shownTexts(activity.window.decorView).forEach { println("  $it") }
            // An intent the screen started itself comes first, and acting comes second; when both
            // give null, the elvis chain breaks the loop.
            val next = shadowOf(activity).nextStartedActivity ?: act(activity) ?: break
            @Suppress("UNCHECKED_CAST")
            val screen = Class.forName(next.component!!.className) as Class<Activity>
            activity = Robolectric.buildActivity(screen, next).setup().get()
        }
    }

    /** Lets the screen's background work finish: the loading screen until it moves on. */
    private fun settle(activity: Activity) {
        // The loading screen gets 180 seconds to start its next activity and every other screen
        // gets 3.
        val seconds = if (activity is ChannelLoadingActivity) 180L else 3L
        val end = System.currentTimeMillis() + seconds * 1000
        // runCatching swallows waitUntil's timeout, so a screen that never moves on is still
        // printed and acted on.
        runCatching {
            waitUntil(seconds) {
                shadowOf(activity).peekNextStartedActivity() != null || System.currentTimeMillis() > end
            }
        }
    }

    private fun act(activity: Activity): Intent? {
        if (activity is SetupActivity && !typed) {
            typed = true
            val m3u = System.getProperty("m3u")
            // Without -Dhost or -Dm3u nothing is typed and null ends the walk at setup; with only
            // -Dm3u the host is left empty.
            val host = System.getProperty("host") ?: if (m3u == null) return null else ""
            activity.findViewById<RadioGroup>(R.id.radio_group).check(if (m3u != null) R.id.radio_m3u else R.id.radio_xtream)
            activity.findViewById<EditText>(R.id.input_m3u_url).setText(m3u ?: "")
            activity.findViewById<EditText>(R.id.input_host).setText(host)
            activity.findViewById<EditText>(R.id.input_username).setText(System.getProperty("username", ""))
            activity.findViewById<EditText>(R.id.input_password).setText(System.getProperty("password", ""))
            activity.findViewById<android.view.View>(R.id.btn_continue).performClick()
            return shadowOf(activity).nextStartedActivity
        }
        if (activity is ChoiceActivity && !chosen) {
            chosen = true
            val choice = System.getProperty("choice") ?: return null
            // Looks up the view id at run time by the name choice_ plus the choice word;
            // getIdentifier returns 0 when no such id exists.
            val id = activity.resources.getIdentifier("choice_$choice", "id", activity.packageName)
            activity.findViewById<android.view.View>(id).performClick()
            return shadowOf(activity).nextStartedActivity
        }
        return null
    }
}
