/*
 * Runs ChannelLoadingActivity against the servers started by StandIns.start and checks what lands
 * in Room and in the on-screen log. load builds the screen, waits for it to start ChoiceActivity
 * and returns the activity together with its log text, so each test can check both. Other tests
 * call ChannelList.fetchChannels, ChannelList.refreshChannels and saveMovieBatches directly to pin
 * down the cache age, the replacement done by a refresh, the M3U line parsing and the batch sizes.
 */
package com.example.mytvapplication

import android.widget.TextView
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Content loading from the stand-in provider into Room. */
@RunWith(RobolectricTestRunner::class)
class LoadingTest {
    private val db get() = AppDatabase.getDatabase(context())

    @Before
    fun setUp() = StandIns.start()

    @After
    fun tearDown() = closeDatabase()

    /** Runs the loading screen until it hands over to the choice screen; returns its log. */
    private fun load(): Pair<ChannelLoadingActivity, String> {
        val activity = Robolectric.buildActivity(ChannelLoadingActivity::class.java).setup().get()
        // peekNextStartedActivity leaves the intent in place, so the next line can still read it
        // with nextStartedActivity.
        waitUntil(60) { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(ChoiceActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        return activity to activity.findViewById<TextView>(R.id.logTextView).text.toString()
    }

    @Test
    fun xtreamChannelsSeriesAndMoviesAreStoredThenTheChoiceScreenOpens() = runBlocking {
        saveXtream()
        val log = load().second
        // The counts must match the provider's Xtream data: five channels, three shows and 27
        // movies.
        assertTrue(log, "Channels: 5, TV Shows: 3, Movies: 27" in log)
        assertTrue(log, "Saved movies to database." in log)

        val channels = db.channelDao().getAllChannelsList()
        assertEquals(5, channels.size)
        val news = channels.first { it.name == "World News 24" }
        assertEquals("News", news.group)
        // The group icon comes from the channel's category and the logo from the stream, each as a
        // full URL.
        assertEquals("http://127.0.0.1/images/cat1.png", news.groupIcon)
        assertEquals("http://127.0.0.1/images/live101.png", news.logoUrl)
        assertEquals("http://127.0.0.1:8080/live/demo/secret/101.ts", news.streamUrl)
        assertEquals(3, db.seriesDao().getSeriesCount())
        // The movies fall into three categories, and 24 of them are in category 10.
        assertEquals(listOf("10", "11", "12"), db.movieDao().getMovieCategories())
        assertEquals(24, db.movieDao().getMovieCountByCategory("10"))

        // A second run within 24 hours uses the stored channels.
        val again = load().second
        // The second load must report a fresh cache of five and must not fetch channels again.
        assertTrue(again, again.contains("Channel cache: 5, fresh: true") && "FETCHING CHANNELS" !in again)
    }

    @Test
    fun leavingTheLoadingScreenStopsItBeforeItNavigates() {
        saveXtream()
        val controller = Robolectric.buildActivity(ChannelLoadingActivity::class.java).setup()
        val log = controller.get().findViewById<TextView>(R.id.logTextView)
        // Waits until loading has got past the cache check, then destroys the screen partway
        // through.
        waitUntil { "Channel cache:" in log.text }
        controller.pause().stop().destroy()
        // Loading carries on after destroy until it reaches navigation or fails on credentials;
        // only then can the test show that nothing was started.
        waitUntil(60) { "Navigating to main screen..." in log.text || "Please check your credentials" in log.text }
        // The destroyed screen must not have handed over to ChoiceActivity.
        assertNull(shadowOf(controller.get()).peekNextStartedActivity())
    }

    @Test
    fun m3uChannelsComeFromThePlaylistAndMoviesAndSeriesAreNotAvailable() = runBlocking {
        saveM3u()
        val log = load().second
        assertTrue(log, "Movies are not available with M3U playlists." in log)
        val channels = db.channelDao().getAllChannelsList()
        // Channels keep the playlist's order, and each takes its group from its own entry.
        assertEquals(listOf("World News 24", "Business Today", "Sport Arena", "Football Live", "Cartoon Time"), channels.map { it.name })
        assertEquals(listOf("News", "News", "Sports", "Sports", "Kids"), channels.map { it.group })
        assertEquals("http://127.0.0.1/images/live201.png", channels[2].logoUrl)
        assertEquals("http://127.0.0.1:8080/live/demo/secret/201.ts", channels[2].streamUrl)
        // No movies are stored for M3U.
        assertEquals(0, db.movieDao().getMovieCount())
    }

    @Test
    fun aWrongPasswordStoresNothingAndTheLogSaysWhatCameBack() = runBlocking {
        saveXtream(password = "wrong")
        val log = load().second
        // The log records the HTTP status that came back.
        assertTrue(log, "HTTP request failed: 401" in log)
        assertEquals(0, db.channelDao().getChannelCount())
        assertEquals(0, db.movieDao().getMovieCount())
    }

    @Test
    fun channelsOlderThanADayAreFetchedAgainAndRefreshReplacesThem() = runBlocking {
        saveXtream()
        // 25 × 3 600 000 ms puts lastUpdated 25 hours back, past the one-day limit.
        val old = Channel(id = 9, name = "Old", streamUrl = "u", group = "Old", lastUpdated = System.currentTimeMillis() - 25 * 3600_000L)
        db.channelDao().insertChannels(listOf(old))
        // The stale entry makes fetchChannels go to the provider, which returns its five channels;
        // the next call still finds the stored Old channel.
        assertEquals(5, ChannelList.fetchChannels(context()).size)
        assertEquals(listOf("Old"), ChannelList.fetchChannels(context()).filter { it.id == 9L }.map { it.name })

        // refreshChannels replaces what is stored, so Old is gone and five channels remain.
        assertEquals(5, ChannelList.refreshChannels(context()).size)
        assertEquals(5, db.channelDao().getChannelCount())
        assertTrue(db.channelDao().getAllChannelsList().none { it.name == "Old" })

        // A refresh that brings nothing keeps the stored channels.
        saveXtream(password = "wrong")
        // With the wrong password the refresh comes back empty.
        assertEquals(0, ChannelList.refreshChannels(context()).size)
        assertEquals(5, db.channelDao().getChannelCount())
    }

    @Test
    fun anM3uEntryWithoutTvgNameTakesTheTextAfterTheComma() {
        // A local server with one route serves the playlist; the first entry has no tvg-name, and
        // the second has no logo and no group.
        val server = serve("/list.m3u" to {
            "#EXTM3U\n#EXTINF:-1 tvg-logo=\"http://x/l.png\" group-title=\"Music\",Radio One\nhttp://x/1\n" +
                "#EXTINF:-1 tvg-name=\"Two\",Ignored\nhttp://x/2\n"
        })
        try {
            saveM3u("http://127.0.0.1:${server.address.port}/list.m3u")
            val channels = ChannelList.fetchChannels(context())
            // Without tvg-name, the name is the text after the comma; with it, tvg-name wins and
            // the comma text is ignored.
            assertEquals(listOf("Radio One", "Two"), channels.map { it.name })
            // A missing group-title or tvg-logo gives null, not an empty string.
            assertEquals(listOf("Music", null), channels.map { it.group })
            assertEquals(listOf("http://x/l.png", null), channels.map { it.logoUrl })
            assertEquals(listOf("http://x/1", "http://x/2"), channels.map { it.streamUrl })
        } finally {
            // Stopped in finally, so the server is shut down even when an assertion fails.
            server.stop(0)
        }
    }

    @Test
    fun moviesAreStoredInBatchesOf500() = runBlocking {
        // A full load runs first only to get a live activity whose log saveMovieBatches writes to.
        val activity = load().first
        // 1201 movies at 500 per batch make batches of 500, 500 and 201, so the last log line
        // reads batch 3/3 with 201 movies.
        val movies = (1L..1201L).map { movie(it, "10") }
        saveMovieBatches(db.movieDao(), movies, activity)
        waitUntil { "Saving movie batch 3/3 (201 movies)" in activity.findViewById<TextView>(R.id.logTextView).text }
        assertEquals(1201, db.movieDao().getMovieCount())
    }
}
