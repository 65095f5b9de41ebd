/*
 * Exercises SearchActivity, UnifiedSearchFragment and DetailsActivity on content written to Room
 * before each test: three movies, two series and three channels, several of them with "Star" in
 * the name. typeAndWait sets the query text and then calls rowTitles, which keeps reading the rows
 * until none says Searching and returns only the row headers. searchCard finds a card by its title
 * so that tests can click it or send keys to it. The screen runs at the 1920x1080 landscape size
 * set in Config.
 */
package com.example.mytvapplication

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ListRow
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Search, unified search results and the details screen, on stored content. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1920dp-h1080dp-land")
class SearchTest {
    private val db get() = AppDatabase.getDatabase(context())

    /**
     * Every series shares the same fixed fields; only the id, name, genre and rating vary, and the
     * plot is built from the name.
     */
    private fun series(id: Long, name: String, genre: String, rating: String) =
        Series(id, 1, name, null, "plot of $name", null, null, genre, null, null, null, rating, null, null, null, null,
            null, "20", listOf(20))

    @Before
    fun setUp() = runBlocking {
        // Movies 1 and 3 share category 10, which the category:10 filter counts.
        db.movieDao().insertMovies(listOf(movie(1, "10", "Star Quest", rating = "8.1"),
            movie(2, "11", "Star Fall", rating = "6.0"), movie(3, "10", "Moon", rating = "7.2")))
        db.seriesDao().insertSeries(listOf(series(1, "Star Voyage", "Sci-Fi", "8.4"), series(2, "City Lights", "Drama", "7.8")))
        // Channel 1 has the URL that its card plays, and the two News channels feed the group:News
        // filter.
        db.channelDao().insertChannels(listOf(Channel(1, "Star TV", "http://127.0.0.1:8080/live/demo/secret/1.ts", group = "Movies"),
            Channel(2, "News 24", "u2", group = "News"), Channel(3, "World News", "u3", group = "News")))
    }

    @After
    fun tearDown() = closeDatabase()

    private fun open() = Robolectric.buildActivity(SearchActivity::class.java).setup().get()

    /** Types the query, waits out the pause, and returns the titles of the rows shown. */
    private fun SearchActivity.typeAndWait(query: String): List<String> {
        findViewById<EditText>(R.id.search_input).setText(query)
        return rowTitles()
    }

    private fun SearchActivity.rowTitles(): List<String> {
        waitUntil { rowTexts().none { it == "Searching" } }
        // Keeps only header texts, meaning a section with its count or one of the fixed headers,
        // so card titles and hints are dropped.
        return rowTexts().filter { Regex("^(Movies|TV Shows|TV Channels) \\(\\d+\\)$|^No Results$|^Search Tips$|^Search$").matches(it) }
    }

    private fun SearchActivity.rowTexts(): List<String> {
        // Each read first moves the main looper's clock on by 400 ms, so the delayed search work
        // can run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400))
        return shownTexts(findViewById(R.id.search_results_list))
    }

    private fun Activity.searchCard(title: String): FrameLayout {
        fun find(view: View): FrameLayout? = when {
            // A card is a FrameLayout with a direct TextView child showing the title; the search
            // goes depth first from the window's decor view, and the first match wins.
            view is FrameLayout && (0 until view.childCount).any { (view.getChildAt(it) as? TextView)?.text == title } -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        // The !! fails the test if no card has that title.
        return find(window.decorView)!!
    }

    @Test
    fun typingSearchesMoviesShowsAndChannelsAndCardsOpenOrPlay() {
        val activity = open()
        // "star" matches two movies, one series and one channel, and the rows come in movie, show,
        // channel order.
        assertEquals(listOf("Movies (2)", "TV Shows (1)", "TV Channels (1)"), activity.typeAndWait("star"))

        activity.searchCard("Star Quest").performClick()
        // A movie card passes the whole Movie as the MOVIE extra.
        assertEquals("Star Quest", (shadowOf(activity).nextStartedActivity.getSerializableExtra("MOVIE") as Movie).name)
        activity.searchCard("Star Voyage").performClick()
        assertEquals(SeriesInfoActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        activity.searchCard("Star TV").performClick()
        // A channel card starts playback with the channel's URL.
        assertEquals("http://127.0.0.1:8080/live/demo/secret/1.ts", shadowOf(activity).nextStartedActivity.getStringExtra("CHANNEL_URL"))

        val card = activity.searchCard("Star Fall")
        fun options(option: Int) {
            // The card must hold focus before the menu key goes to it, so focus is requested again
            // on every poll.
            waitUntil(5) { card.requestFocus(); card.isFocused }
            // The menu key opens the options dialog, and options picks an item by its index.
            assertTrue(card.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)))
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option)
        }
        // Item 0 adds the movie to favorites.
        options(0)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Movie added to favorites" }
        assertEquals(listOf("Star Fall"), runBlocking { db.movieDao().getFavoriteMovies() }.map { it.name })
        // Item 1 plays the movie, passing its id 2 as MOVIE_URL.
        options(1)
        assertEquals("2", shadowOf(activity).nextStartedActivity.getStringExtra("MOVIE_URL"))
        // Item 2 opens DetailsActivity with the Movie under the key "Movie", spelled differently
        // from MOVIE.
        options(2)
        val details = shadowOf(activity).nextStartedActivity
        assertEquals(DetailsActivity::class.java.name, details.component?.className)
        assertEquals("Star Fall", (details.getSerializableExtra("Movie") as Movie).name)

        // Back starts ChoiceActivity.
        activity.onBackPressed()
        assertEquals(ChoiceActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun submitSearchesAtOnceAndBlankAndUnmatchedQueriesSaySo() {
        val activity = open()
        val input = activity.findViewById<EditText>(R.id.search_input)
        input.setText("moon")
        // The search action runs the query at once, without waiting for the pause.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals("Searching for: moon", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Movies (1)"), activity.rowTitles())
        // Enter from a remote or keyboard: its press submits, its release does not.
        val toasts = ShadowToast.shownToastCount()
        input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        assertEquals(toasts + 1, ShadowToast.shownToastCount())
        assertEquals(listOf("Movies (1)"), activity.rowTitles())
        // A blank query shows only the Search header with its typing hint.
        assertEquals(listOf("Search"), activity.typeAndWait("  "))
        assertTrue(activity.rowTexts().contains("Type to search movies, shows, and channels..."))
        assertEquals(listOf("No Results"), activity.typeAndWait("zzz"))
    }

    @Test
    fun filterWordsPickTheirQueries() {
        val activity = open()
        // category:10 matches movies 1 and 3, and adding a word keeps only the names that contain
        // it.
        assertEquals(listOf("Movies (2)"), activity.typeAndWait("category:10"))
        assertEquals(listOf("Movies (1)"), activity.typeAndWait("category:10 star"))
        assertEquals(listOf("TV Shows (1)"), activity.typeAndWait("genre:sci"))
        assertEquals(listOf("TV Shows (1)"), activity.typeAndWait("genre:drama rating:7"))
        // A filter word with no value matches nothing.
        assertEquals(listOf("No Results"), activity.typeAndWait("category:"))
        assertEquals(listOf("TV Channels (2)"), activity.typeAndWait("group:News"))
        assertEquals(listOf("TV Channels (1)"), activity.typeAndWait("group:News world"))
        // A space after "rating:" still counts as the rating filter.
        assertEquals(listOf("Movies (1)", "TV Shows (2)"), activity.typeAndWait("rating: 8"))
    }

    @Test
    fun nameSearchShowsTwentyAndOverAHundredResultsPutTheTipsFirst() = runBlocking {
        // Sixty more movies and sixty more series, all rated 5, push the counts past the limits.
        db.movieDao().insertMovies((100L..159L).map { movie(it, "10", "Dup $it", rating = "5") })
        db.seriesDao().insertSeries((100L..159L).map { series(it, "Show $it", "S1", "5") })
        val activity = open()
        // A name search stops at 20 movies even though 60 match.
        assertEquals(listOf("Movies (20)"), activity.typeAndWait("dup"))
        // The rating filter stops at 50 per section.
        assertEquals(listOf("Movies (50)", "TV Shows (50)"), activity.typeAndWait("rating: 5"))
        db.channelDao().insertChannels(listOf(Channel(100, "Radio rating: 5", "u", group = "G1")))
        // The channel added here brings the results past a hundred, and then the Search Tips row
        // comes before Movies.
        assertEquals(listOf("Search Tips", "Movies (50)"), activity.typeAndWait("rating: 5 ").take(2))
    }

    @Test
    fun unifiedSearchShowsMatchingRowsOrNoResults() {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // newInstance takes the query, and the fragment fills its own adapter, so the test waits
        // for it.
        val fragment = UnifiedSearchFragment.newInstance("star")
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        waitUntil { fragment.adapter != null }
        val rows = fragment.adapter as ArrayObjectAdapter
        // This fragment titles the series row Shows, unlike the TV Shows row in SearchActivity.
        assertEquals(listOf("Movies (2)", "Shows (1)", "TV Channels (1)"), (0 until rows.size()).map { (rows.get(it) as ListRow).headerItem.name })

        val none = UnifiedSearchFragment.newInstance("zzz")
        // replace swaps a second fragment into the same host.
        host.supportFragmentManager.beginTransaction().replace(android.R.id.content, none).commitNow()
        waitUntil { none.adapter != null }
        val row = (none.adapter as ArrayObjectAdapter).get(0) as ListRow
        assertEquals("No Results", row.headerItem.name)
        // With no match, a single No Results row holds one plain String item that names the query.
        assertEquals("No results found for 'zzz'", row.adapter.get(0))
    }

    @Test
    fun detailsShowTheMoviesNameAndPlot() {
        // DetailsActivity reads the Movie under the key "Movie".
        val intent = Intent(context(), DetailsActivity::class.java).putExtra("Movie", movie(3, "10", "Moon"))
        val activity = Robolectric.buildActivity(DetailsActivity::class.java, intent).setup().get()
        // The name and plot are matched among all the texts in the window.
        waitUntil { shownTexts(activity.window.decorView).containsAll(listOf("Moon", "plot of Moon")) }
    }
}
