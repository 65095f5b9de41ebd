/*
 * Drives the details and playback screens through Robolectric against the servers started by
 * StandIns.start, with an Xtream provider saved before each test. The details tests build the
 * activity from an intent carrying a Movie or Series, wait for the provider's info to fill the
 * screen, then click buttons and read the intents that the shadow activity records. The playback
 * tests go through play, which keeps each ActivityController in screens so that playsTo can later
 * tear that same screen down after checking the player's item. Private members of
 * PlaybackVideoFragment and of the player's listener set are reached by reflection.
 */
package com.example.mytvapplication

import android.content.ComponentCallbacks2
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Movie details, series details, playback and the error screen, on the stand-in provider. */
@RunWith(RobolectricTestRunner::class)
class DetailsAndPlaybackTest {
    /**
     * Declared as a getter, so every use calls AppDatabase.getDatabase afresh instead of holding
     * one instance for the whole test.
     */
    private val db get() = AppDatabase.getDatabase(context())

    @Before
    fun setUp() {
        // Both run before every test, so each test starts with an Xtream provider saved; the tests
        // that need M3U call saveM3u on top of it.
        StandIns.start()
        saveXtream()
    }

    @After
    fun tearDown() = closeDatabase()

    /**
     * Reads a TextView's current text as a String so that assertEquals can compare it.
     */
    private fun FragmentActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun movieDetailsShowTheBasicInfoThenTheProvidersAndPlay() {
        val intent = Intent(context(), MovieInfoActivity::class.java).putExtra("MOVIE", movie(1000, "10", "Fast Lane"))
        val controller = Robolectric.buildActivity(MovieInfoActivity::class.java, intent).create()
        val activity = controller.get()
        // Right after create, the screen shows only what the Movie extra carries: its name and the
        // plot that movie() built.
        assertEquals("Fast Lane", activity.text(R.id.movie_title))
        assertEquals("plot of Fast Lane", activity.text(R.id.movie_plot))
        controller.start().resume().visible()
        // Waits for the provider's plot to replace the one from the extra before reading the
        // fields below.
        waitUntil { activity.text(R.id.movie_plot) == "An action film." }
        assertEquals("Genre: Action", activity.text(R.id.movie_category))
        val more = activity.text(R.id.movie_additional_info)
        // Passing more as the message prints the whole text on failure; each piece only has to
        // appear somewhere in it.
        assertTrue(more, listOf("Duration: 00:00:02", "Director: J. Doe", "Cast: A. Actor, B. Actor", "Audio: 1ch pcm_s16le").all { it in more })

        activity.findViewById<Button>(R.id.play_movie_button).performClick()
        // The play button passes the movie id as MOVIE_URL, not a stream URL; PlaybackActivity
        // turns "1000" into a full URL, as the playback test shows.
        assertEquals("1000", shadowOf(activity).nextStartedActivity.getStringExtra("MOVIE_URL"))
        // DPAD_CENTER is handled as well and also starts PlaybackActivity.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, null))
        assertEquals(PlaybackActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    /**
     * Collects every Button under a view, depth first in child order, so the episode buttons come
     * out in layout order.
     */
    private fun buttons(view: View): List<Button> = when (view) {
        is Button -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { buttons(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun seriesDetailsShowSeasonsAndEpisodeButtonsThatPlay() {
        // Only the id, name, plot, genre and rating are set; the seasons and episodes checked
        // below come from the provider, not from this object.
        val series = Series(500, 1, "City Lights", null, "plot", null, null, "Drama", null, null, null, "7.8", null, null,
            null, null, null, "20", null)
        val intent = Intent(context(), SeriesInfoActivity::class.java).putExtra("SERIES", series)
        val activity = Robolectric.buildActivity(SeriesInfoActivity::class.java, intent).setup().get()
        assertEquals("City Lights", activity.text(R.id.series_title))
        val episodes = activity.findViewById<ViewGroup>(R.id.episodes_container)
        // The episode buttons appear only after the provider answers, so the checks below wait on
        // them.
        waitUntil { buttons(episodes).isNotEmpty() }
        val more = activity.text(R.id.series_additional_info)
        assertTrue(more, listOf("Seasons: 2", "Season 1: 3 episodes", "Total Episodes: 5").all { it in more })
        assertTrue(shownTexts(episodes).containsAll(listOf("Season 1", "Season 2")))
        // Buttons follow season order, three for season 1 and then two for season 2, so index 1 is
        // S01E02 and index 3 is S02E01.
        assertEquals(listOf("Ep1", "Ep2", "Ep3", "Ep1", "Ep2"), buttons(episodes).map { it.text.toString() })

        // A click on S01E02 opens a dialog, and its positive button starts playback.
        buttons(episodes)[1].performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper lets the work posted by the dialog click run before the started
        // intent is read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("http://127.0.0.1/series/demo/secret/602.wav", started.getStringExtra("EPISODE_URL"))
        assertEquals("City Lights S01E02", started.getStringExtra("EPISODE_TITLE"))
        // A long click on S02E01 starts playback directly, with no dialog.
        buttons(episodes)[3].performLongClick()
        assertEquals("http://127.0.0.1/series/demo/secret/611.wav", shadowOf(activity).nextStartedActivity.getStringExtra("EPISODE_URL"))
    }

    /**
     * Maps each screen returned by play to its controller, so that playsTo can drive the same
     * controller through pause, stop and destroy.
     */
    private val screens = mutableMapOf<PlaybackActivity, org.robolectric.android.controller.ActivityController<PlaybackActivity>>()

    private fun play(extra: String, value: String): PlaybackActivity {
        val intent = Intent(context(), PlaybackActivity::class.java).putExtra(extra, value)
        val controller = Robolectric.buildActivity(PlaybackActivity::class.java, intent).setup()
        return controller.get().also { screens[it] = controller }
    }

    /**
     * PlaybackActivity hosts the fragment in android.R.id.content, and the fragment's root view is
     * the PlayerView.
     */
    private fun PlaybackActivity.fragment() = supportFragmentManager.findFragmentById(android.R.id.content) as PlaybackVideoFragment

    /**
     * Null when no player was set on the view, as happens when there is no URL extra.
     */
    private fun PlaybackActivity.player() = (fragment().view as PlayerView).player

    /** Waits for the player to be ready on the URL (or, the tone being short, played through), then closes the screen. */
    private fun PlaybackActivity.playsTo(url: String) {
        waitUntil { player()?.playbackState in listOf(Player.STATE_READY, Player.STATE_ENDED) }
        assertNull(player()!!.playerError)
        // Compares the URI the player actually loaded, so an id passed as MOVIE_URL or SERIES_URL
        // must have been turned into a full URL.
        assertEquals(url, player()!!.currentMediaItem!!.localConfiguration!!.uri.toString())
        // Destroys this screen before the next play call in the same test builds another one.
        screens.getValue(this).pause().stop().destroy()
    }

    @Test
    fun channelEpisodeMovieAndSeriesUrlsPlayTheProvidersMedia() {
        runBlocking { db.movieDao().insertMovies(listOf(movie(1000, "10", "Fast Lane"))) }
        // Episode and channel extras are already full URLs and play as given.
        play("EPISODE_URL", "http://127.0.0.1/series/demo/secret/602.wav").playsTo("http://127.0.0.1/series/demo/secret/602.wav")
        play("CHANNEL_URL", "http://127.0.0.1:8080/live/demo/secret/101.ts").playsTo("http://127.0.0.1:8080/live/demo/secret/101.ts")
        // Movie 1000 is stored above with the "wav" extension that movie() sets, so its URL ends
        // in 1000.wav.
        play("MOVIE_URL", "1000").playsTo("http://127.0.0.1/movie/demo/secret/1000.wav")
        // A series id gets no extension appended.
        play("SERIES_URL", "500").playsTo("http://127.0.0.1/series/demo/secret/500")
    }

    @Test
    fun aRefusedStreamEndsInTheErrorDialogWhoseButtonsRetryOrClose() {
        // The server refuses stream 999, so playback fails and the error dialog comes up.
        val activity = play("CHANNEL_URL", "http://127.0.0.1:8080/live/demo/secret/999.ts")
        waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val first = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Playback Error", shadowOf(first).title)
        // The negative button retries; the retry fails again, and a new dialog replaces the first
        // one.
        first.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick()
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() !== first && ShadowAlertDialog.getLatestAlertDialog().isShowing }
        // The positive button closes the screen; idling the looper lets that run before the
        // finishing check.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }

    /** How many listeners the player holds (ExoPlayer keeps them in a private ListenerSet). */
    private fun Player.listenerCount(): Int {
        val listeners = javaClass.getDeclaredField("listeners").apply { isAccessible = true }.get(this)
        return listeners.javaClass.getMethod("size").invoke(listeners) as Int
    }

    @Test
    fun aRetryReplaysTheStreamWithTheListenersItHad() {
        val url = "http://127.0.0.1:8080/live/demo/secret/101.ts"
        val activity = play("CHANNEL_URL", url)
        // The count is taken before the retry and must be the same after it, so retryPlayback may
        // not add the fragment's listeners a second time.
        val listeners = activity.player()!!.listenerCount()
        activity.fragment().retryPlayback(url, DefaultHttpDataSource.Factory())
        assertEquals(listeners, activity.player()!!.listenerCount())
        activity.playsTo(url)
    }

    @Test
    fun noUrlLeavesNoPlayerAndRunningLowKeepsALongSession() {
        // Built without an intent, so there is no URL and no player.
        val none = Robolectric.buildActivity(PlaybackActivity::class.java).setup().get()
        assertNull(none.player())

        val activity = play("CHANNEL_URL", "http://127.0.0.1:8080/live/demo/secret/101.ts")
        // TRIM_MEMORY_RUNNING_LOW leaves the screen open, and playback still reaches ready
        // afterwards.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
        assertFalse(activity.isFinishing)
        activity.playsTo("http://127.0.0.1:8080/live/demo/secret/101.ts")
    }

    @Test
    fun theMovieStreamUrlFollowsTheProviderType() = runBlocking {
        // The stored movie has both an mkv extension and a direct source, so the URL shows which
        // one each provider type uses.
        db.movieDao().insertMovies(listOf(movie(7, "10").copy(container_extension = "mkv", direct_source = "http://cdn/7.mkv")))
        val fragment = Robolectric.buildActivity(PlaybackActivity::class.java).setup().get().fragment()
        assertEquals("http://127.0.0.1/movie/demo/secret/7.mkv", fragment.fetchMovieStreamUrl(7))
        // Movie 8 is not stored, yet for Xtream a URL is still built, with mp4 as the extension.
        assertEquals("http://127.0.0.1/movie/demo/secret/8.mp4", fragment.fetchMovieStreamUrl(8))
        // With an empty password the Xtream URL cannot be built, so the result is null.
        prefs().edit().putString("password", "").commit()
        assertNull(fragment.fetchMovieStreamUrl(7))
        // With M3U, the stored direct_source is returned as it is, and a movie that is not stored
        // gives null.
        saveM3u()
        assertEquals("http://cdn/7.mkv", fragment.fetchMovieStreamUrl(7))
        assertNull(fragment.fetchMovieStreamUrl(8))
        // An unknown provider type gives null even for a stored movie.
        prefs().edit().putString("type", "other").commit()
        assertNull(fragment.fetchMovieStreamUrl(7))
    }

    @Test
    fun m3uMoviesSayTheyAreNotAvailable() {
        saveM3u()
        // With M3U the movie screen shows a toast instead of playing; startsWith allows more text
        // after the sentence.
        play("MOVIE_URL", "1000")
        waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith("Movies are not available with M3U playlists.") == true }
    }

    /**
     * Calls a private one-argument method of PlaybackVideoFragment by name and returns whatever it
     * returns.
     */
    private fun PlaybackVideoFragment.call(name: String, error: PlaybackException): Any? =
        PlaybackVideoFragment::class.java.getDeclaredMethod(name, PlaybackException::class.java)
            .apply { isAccessible = true }.invoke(this, error)

    @Test
    fun networkErrorsAreRetriedAndTheDialogIsChosenByTheMessage() {
        val fragment = play("CHANNEL_URL", "http://127.0.0.1:8080/live/demo/secret/101.ts").fragment()
        // ERROR_CODE_UNSPECIFIED leaves the message as the only thing the fragment can decide by.
        fun error(message: String) = PlaybackException(message, null, PlaybackException.ERROR_CODE_UNSPECIFIED)
        // Network and timeout messages count as retryable, while a plain source error does not.
        assertEquals(true, fragment.call("shouldRetryError", error("network unreachable")))
        assertEquals(true, fragment.call("shouldRetryError", error("read timeout")))
        assertEquals(false, fragment.call("shouldRetryError", error("Source error")))
        // "buffer full, network" also mentions the network but gets the buffer title, so the
        // buffer check is decided before the network one.
        val titles = mapOf("buffer full, network" to "Video Buffer Error", "hvc1 3840" to "Video Format Not Supported",
            "connection reset" to "Network Error", "decoder init failed" to "Video Codec Not Supported", "Source error" to "Playback Error")
        for ((message, title) in titles) {
            fragment.call("handlePlaybackError", error(message))
            // Each call shows a new dialog, and only the latest one is checked.
            assertEquals(title, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        }
    }

    @Test
    fun theErrorScreenShowsItsMessageAndDismissRemovesIt() {
        // A bare FragmentActivity hosts ErrorFragment, so it is tested apart from the playback
        // screen.
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = ErrorFragment()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // setErrorContent is called after commitNow, once the fragment has been added.
        fragment.setErrorContent()
        waitUntil { shownTexts(fragment.requireView()).containsAll(listOf("An error occurred", "Dismiss")) }
        assertTrue(fragment.imageDrawable != null)
        buttons(fragment.requireView()).first { it.text == "Dismiss" }.performClick()
        // Dismiss removes the fragment from its manager, leaving the host with no fragments.
        waitUntil { host.supportFragmentManager.fragments.isEmpty() }
    }
}
