/*
 * Robolectric tests for ChoiceActivity: it hands over to SetupActivity when the stored Xtream
 * setup is incomplete, shows the stored provider with its account status, and starts the right
 * screen for each choice. Provider details are saved to the shared preferences before the activity
 * is built, and status text is polled with waitUntil since it comes from the server. The last test
 * uses a small server started by serve for one response.
 */
package com.example.mytvapplication

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The choice screen. */
@RunWith(RobolectricTestRunner::class)
class ChoiceTest {
    @Test
    fun withNoProviderItHandsOverToSetup() {
        // Only type and host are stored, with no username or password.
        prefs().edit().putString("type", "xtream").putString("host", StandIns.HOST).commit()
        val activity = Robolectric.buildActivity(ChoiceActivity::class.java).setup().get()
        assertEquals(SetupActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun showsTheProviderWithItsStatusAndEachChoiceOpensItsScreen() {
        StandIns.start()
        saveXtream()
        val activity = Robolectric.buildActivity(ChoiceActivity::class.java).setup().get()
        val credentials = activity.findViewById<TextView>(R.id.tv_credentials)
        waitUntil { "Status: Active" in credentials.text }
        // The expiry text is checked only at its start.
        assertTrue(credentials.text.toString(), credentials.text.startsWith("Xtream: host=http://127.0.0.1, user=demo\nStatus: Active, Expires: 20"))

        val expected = listOf(
            Triple(R.id.choice_search, SearchActivity::class.java, null),
            Triple(R.id.choice_favorites, MainActivity::class.java, "favorites"),
            Triple(R.id.choice_tv, MainActivity::class.java, null),
            Triple(R.id.choice_movies, MainActivity::class.java, "movies"),
            Triple(R.id.choice_shows, MainActivity::class.java, "shows"),
            Triple(R.id.choice_settings, SetupActivity::class.java, null))
        // Only the TV, movies and shows choices are expected to store last_choice; the others
        // aren't checked for it.
        val lastChoices = mapOf(R.id.choice_tv to "tv", R.id.choice_movies to "movies", R.id.choice_shows to "shows")
        for ((id, screen, startFragment) in expected) {
            activity.findViewById<View>(id).performClick()
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(screen.name, intent.component?.className)
            assertEquals(startFragment, intent.getStringExtra("start_fragment"))
            lastChoices[id]?.let { assertEquals(it, prefs().getString("last_choice", null)) }
        }
    }

    @Test
    fun anAccountWithoutAnExpiryDateShowsItsStatus() {
        // Answers player_api.php with a null exp_date, so the status line is expected to have no
        // Expires part.
        val server = serve("/player_api.php" to { """{"user_info":{"status":"Active","exp_date":null}}""" })
        try {
            saveXtream(host = "http://127.0.0.1:${server.address.port}")
            val activity = Robolectric.buildActivity(ChoiceActivity::class.java).setup().get()
            val credentials = activity.findViewById<TextView>(R.id.tv_credentials)
            waitUntil { "Status: Active" in credentials.text }
            assertEquals("Xtream: host=http://127.0.0.1:${server.address.port}, user=demo\nStatus: Active", credentials.text.toString())
        } finally {
            // Stopped in finally, so the server ends even when an assertion fails; 0 means no wait
            // for open exchanges.
            server.stop(0)
        }
    }

    @Test
    fun showsTheM3uUrl() {
        // An M3U setup shows only its playlist URL, with no status line.
        saveM3u("http://127.0.0.1/list.m3u")
        val activity = Robolectric.buildActivity(ChoiceActivity::class.java).setup().get()
        assertEquals("M3U: http://127.0.0.1/list.m3u", activity.findViewById<TextView>(R.id.tv_credentials).text.toString())
    }
}
