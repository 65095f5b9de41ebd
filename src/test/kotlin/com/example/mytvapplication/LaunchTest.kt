/*
 * Checks where MainActivity goes at start. With no provider saved, it starts SetupActivity and
 * finishes itself. With an Xtream provider and stored channels, it fills MainFragment's adapter
 * with one ListRow per channel group, each holding that group's channels.
 */
package com.example.mytvapplication

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ListRow
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Launch goes to setup with no provider, to the live TV browse with one. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @After
    fun tearDown() = closeDatabase()

    @Test
    fun withNothingSavedMainActivityHandsOverToSetup() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Besides starting SetupActivity, MainActivity finishes itself.
        assertEquals(SetupActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withAProviderAndStoredChannelsMainActivityShowsARowPerGroup() {
        saveXtream()
        runBlocking {
            // News gets channels 1 and 3 even though channel 2 sits between them in orderIndex, so
            // the rows group by name and not by runs of neighbours.
            AppDatabase.getDatabase(context()).channelDao().insertChannels(listOf(
                Channel(id = 1, name = "One", streamUrl = "u1", group = "News", orderIndex = 0),
                Channel(id = 2, name = "Two", streamUrl = "u2", group = "Sports", orderIndex = 1),
                Channel(id = 3, name = "Three", streamUrl = "u3", group = "News", orderIndex = 2)))
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as MainFragment
        // The adapter is not there right after setup, so the test waits for it.
        waitUntil { fragment.adapter != null }
        val rows = fragment.adapter as ArrayObjectAdapter
        val groups = (0 until rows.size()).map { rows.get(it) as ListRow }
            .associate { it.headerItem.name to it.adapter.size() }
        assertEquals(mapOf("News" to 2, "Sports" to 1), groups)
    }
}
