/*
 * Robolectric tests for the browse screens MainActivity hosts (live TV, movies, shows, favorites),
 * run on a landscape 960×540 dp configuration. Before each test StandIns.start() and saveXtream()
 * run, and closeDatabase runs after. Tests insert content straight through the DAOs in
 * runBlocking, start MainActivity with an optional "start_fragment" extra, and find rows through
 * the current BrowseSupportFragment's adapter and cards by walking the view tree. They then check
 * headers, row sizes, started intents, toasts and favourite flags in the database, polling with
 * waitUntil and idleFor because loads run in coroutines.
 */
package com.example.mytvapplication

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.leanback.app.BackgroundManager
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.RowHeaderView
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

/** The browse screens MainActivity hosts, on stored content. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class BrowseTest {
    /**
     * A getter, so every use goes through getDatabase and gets its shared instance.
     */
    private val db get() = AppDatabase.getDatabase(context())

    @Before
    fun setUp() {
        StandIns.start()
        saveXtream()
    }

    @After
    fun tearDown() = closeDatabase()

    private fun start(startFragment: String? = null): MainActivity {
        // A null startFragment opens the default screen, which the live TV tests rely on.
        val intent = Intent(context(), MainActivity::class.java).putExtra("start_fragment", startFragment)
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    private fun MainActivity.fragment() = supportFragmentManager.findFragmentById(R.id.fragment_container) as BrowseSupportFragment

    private fun MainActivity.rows(): List<ListRow> {
        // An empty list before the first adapter is set lets waitUntil poll on the size while the
        // screen is still loading.
        val adapter = fragment().adapter as? ArrayObjectAdapter ?: return emptyList()
        return (0 until adapter.size()).map { adapter.get(it) as ListRow }
    }

    private fun MainActivity.headers() = rows().map { it.headerItem.name }

    private fun cards(view: View): List<CustomImageCardView> = when (view) {
        is CustomImageCardView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { cards(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * waitUntil comes first because first() would throw while the card isn't laid out yet.
     */
    private fun Activity.card(title: String): CustomImageCardView {
        waitUntil { cards(window.decorView).any { it.titleText == title } }
        return cards(window.decorView).first { it.titleText == title }
    }

    /**
     * nextStartedActivity takes the intent off the shadow's queue, so each call sees the next
     * launch.
     */
    private fun Activity.started() = shadowOf(this).nextStartedActivity

    /**
     * The card is focused first because the key listener sits on the card; the assertTrue checks
     * the listener consumed MENU, and option is the dialog row index, 0 being the first item.
     */
    private fun pressMenuAndChoose(card: View, option: Int) {
        waitUntil(5) { card.requestFocus(); card.isFocused }
        assertTrue(card.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)))
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option)
    }

    private fun storeChannels() = runBlocking {
        // Two channels in the News and Sports groups; only the first has a logo and a group icon,
        // and orderIndex puts it first.
        db.channelDao().insertChannels(listOf(
            Channel(1, "One", "http://127.0.0.1:8080/live/demo/secret/101.ts", "http://127.0.0.1/images/live101.png",
                "News", "http://127.0.0.1/images/cat1.png", orderIndex = 0),
            Channel(2, "Two", "http://127.0.0.1:8080/live/demo/secret/201.ts", null, "Sports", orderIndex = 1)))
    }

    @Test
    fun liveTvPlaysAClickedChannelAndTheMenuKeyAddsItToFavorites() {
        storeChannels()
        val activity = start()
        val one = activity.card("One")
        one.performClick()
        // The click hands the channel's stream URL to the player under CHANNEL_URL.
        assertEquals("http://127.0.0.1:8080/live/demo/secret/101.ts", activity.started().getStringExtra("CHANNEL_URL"))
        // The background follows the selected card's logo.
        waitUntil { one.requestFocus(); BackgroundManager.getInstance(activity).drawable is BitmapDrawable }

        // Option 0 of the channel's dialog adds it to favourites, so only "Two" ends up favourite.
        pressMenuAndChoose(activity.card("Two"), 0)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Added to favorites" }
        assertEquals(listOf("Two"), runBlocking { db.channelDao().getFavoriteChannelsList() }.map { it.name })
    }

    @Test
    fun liveTvHeadersShowTheGroupIcons() {
        storeChannels()
        val activity = start()
        activity.card("One")
        val headers = activity.fragment().childFragmentManager.findFragmentById(androidx.leanback.R.id.browse_headers_dock)!!.view!!
        val header = { texts(headers).first { it is RowHeaderView && it.text == "News" } }
        // compoundDrawables[0] is the left drawable, set once the News group's icon has loaded.
        waitUntil { header().compoundDrawables[0] != null }
    }

    private fun texts(view: View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun noChannelsShowsTheToastAndOpensSetup() {
        // Points the provider at port 9 on the local host; the test expects the channel load to
        // fail, a toast, and a hand-over to SetupActivity.
        saveXtream(host = "http://127.0.0.1:9")
        val activity = start()
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(SetupActivity::class.java.name, activity.started().component?.className)
        assertEquals("Failed to load channels. Please check your IPTV credentials or network.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun leavingScreensBeforeTheirContentLoadsCrashesNothing() {
        val activity = start("favorites")
        val crashes = uncaught {
            // executePendingTransactions swaps each screen at once, so every one is left before
            // its content loads; idleFor then lets their pending work finish.
            for (item in listOf(R.id.nav_shows, R.id.nav_tv, R.id.nav_movies)) {
                activity.findViewById<View>(item).performClick()
                activity.supportFragmentManager.executePendingTransactions()
            }
            idleFor(1000)
        }
        // uncaught is expected to collect no Throwable from any of this.
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun theDrawerAndTheKeys() {
        storeChannels()
        val activity = start()
        activity.card("One")
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        val navigation = activity.findViewById<View>(R.id.navigation_view)
        // MENU is expected to open the navigation drawer and BACK to close it.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, null))
        // Nothing draws under Robolectric, so the drawer's slide is run by hand.
        waitUntil { drawer.computeScroll(); drawer.isDrawerOpen(navigation) }
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, null))
        waitUntil { drawer.computeScroll(); !drawer.isDrawerOpen(navigation) }

        val fragment = activity.fragment() as MainFragment
        // DPAD_LEFT is expected to be handled at the first card and passed on once
        // currentItemIndex is 1.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null))
        fragment.currentItemIndex = 1
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null))

        shadowOf(activity).clickMenuItem(R.id.action_change_playlist)
        assertEquals(SetupActivity::class.java.name, activity.started().component?.className)
        activity.findViewById<View>(R.id.nav_search).performClick()
        assertEquals(SearchActivity::class.java.name, activity.started().component?.className)
        activity.findViewById<View>(R.id.nav_settings).performClick()
        assertEquals(SetupActivity::class.java.name, activity.started().component?.className)
        val screens = mapOf(R.id.nav_movies to MoviesFragment::class.java, R.id.nav_shows to ShowsFragment::class.java,
            R.id.nav_favorites to FavoritesFragment::class.java, R.id.nav_tv to MainFragment::class.java)
        // Each navigation item is expected to swap in its own browse fragment.
        for ((item, screen) in screens) {
            activity.findViewById<View>(item).performClick()
            waitUntil { screen.isInstance(activity.fragment()) }
        }
    }

    private fun storeMovies(categories: Map<String, Int>) = runBlocking {
        // Ids run on across categories: mapOf("10" to 25, "11" to 2) gives ids 1 to 25 for "10"
        // and 26 to 27 for "11", with names such as "10-3" and orderIndex the position within the
        // category.
        var id = 0L
        db.movieDao().insertMovies(categories.flatMap { (category, count) ->
            (1..count).map { movie(++id, category, name = "$category-$it").copy(orderIndex = it) }
        })
    }

    @Test
    fun moviesShowPopularCategoriesFirstByTheirNamesAndPageAsTheUserScrolls() {
        // Three categories whose provider names are expected to come out as "Popular Comedy",
        // "Action" and "Documentary" in that order.
        storeMovies(mapOf("10" to 25, "11" to 2, "12" to 1))
        val activity = start("movies")
        waitUntil { activity.rows().size == 3 }
        assertEquals(listOf("Popular Comedy", "Action", "Documentary"), activity.headers())
        val action = activity.rows()[1].adapter as ArrayObjectAdapter
        // The 25 movies of "10" show one page of 20 at first.
        assertEquals(20, action.size())

        val fragment = activity.fragment() as MoviesFragment
        // Index 18 is within the last five of 20, so it fetches the next page; index 19 right
        // after must not fetch it a second time.
        fragment.onItemViewSelectedListener.onItemSelected(null, action.get(18), null, activity.rows()[1])
        fragment.onItemViewSelectedListener.onItemSelected(null, action.get(19), null, activity.rows()[1])
        waitUntil { action.size() >= 25 }
        idleFor(500)
        // After idling, the row holds 25 movies in order and no duplicates, so the empty page at
        // offset 40 added nothing.
        assertEquals((1..25).map { "10-$it" }, (0 until action.size()).map { (action.get(it) as Movie).name })

        activity.card("11-1").performClick()
        assertEquals("11-1", (activity.started().getSerializableExtra("MOVIE") as Movie).name)
        // Option 0 of a movie's dialog is "Add to Favorites".
        pressMenuAndChoose(activity.card("11-2"), 0)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Added to favorites" }
        assertEquals(listOf("11-2"), runBlocking { db.movieDao().getFavoriteMovies() }.map { it.name })
    }

    @Test
    fun moreMovieCategoriesLoadNearTheEndOfTheRows() {
        // 85 categories of one movie each: the first load builds 80 rows.
        storeMovies((100..184).associate { "$it" to 1 })
        val activity = start("movies")
        waitUntil { activity.rows().size == 80 }
        // Row 75 is five from the end, within 20, so the next page of categories is loaded: the
        // remaining five.
        activity.fragment().onItemViewSelectedListener.onItemSelected(null, activity.rows()[75].adapter.get(0), null, activity.rows()[75])
        waitUntil { activity.rows().size == 85 }
    }

    @Test
    fun anEmptyMovieTableSaysMoviesNeedAnXtreamProviderWithM3u() {
        // With an M3U setup and no stored movies, the empty-category message names M3U.
        saveM3u()
        start("movies")
        waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith("Movies are not available with M3U playlists.") == true }
    }

    /**
     * The category string must be numeric, since it is also parsed into the category id list;
     * orderIndex follows the id.
     */
    private fun series(id: Long, category: String, name: String) =
        Series(id, id.toInt(), name, null, "plot", null, null, "Drama", null, null, null, "7", null, null, null, null, null,
            category, listOf(category.toInt()), orderIndex = id.toInt())

    @Test
    fun showsHaveARowPerCategoryPageAndOpenTheirDetails() {
        // Fourteen shows in "20" and one in "21".
        runBlocking { db.seriesDao().insertSeries((1L..14L).map { series(it, "20", "Show $it") } + series(30, "21", "Other")) }
        val activity = start("shows")
        waitUntil { activity.rows().size == 3 }
        // The shows screen is expected to put a status row first, then one row per category, for
        // three rows.
        assertEquals("Loaded 2 of 2 categories", activity.rows()[0].headerItem.name)
        val drama = activity.rows().first { it.headerItem.name == "20" }.adapter as ArrayObjectAdapter
        // Shows come in pages of 10; selecting indices 8 and 9 is expected to load the remaining
        // four.
        assertEquals(10, drama.size())
        for (item in 8..9) {
            activity.fragment().onItemViewSelectedListener.onItemSelected(null, drama.get(item), null,
                activity.rows().first { it.headerItem.name == "20" })
        }
        waitUntil { drama.size() >= 14 }
        idleFor(500)
        assertEquals(14, drama.size())

        activity.card("Other").performClick()
        assertEquals("Other", (activity.started().getSerializableExtra("SERIES") as Series).name)
        // Option 0 of a show's dialog makes it a favourite; option 1 opens SeriesInfoActivity.
        pressMenuAndChoose(activity.card("Other"), 0)
        waitUntil { runBlocking { db.seriesDao().getFavoriteSeries() }.map { it.name } == listOf("Other") }
        pressMenuAndChoose(activity.card("Other"), 1)
        assertEquals(SeriesInfoActivity::class.java.name, activity.started().component?.className)
    }

    @Test
    fun favoritesShowEachKindAndRemovingOneReloadsTheRows() {
        storeChannels()
        storeMovies(mapOf("10" to 1))
        runBlocking {
            db.seriesDao().insertSeries(listOf(series(5, "20", "Fav show")))
            db.channelDao().setFavorite(1, true)
            db.movieDao().setFavorite(1, true)
            db.seriesDao().setFavorite(5, true)
        }
        val activity = start("favorites")
        waitUntil { activity.rows().size == 3 }
        assertEquals(listOf("Favorite Channels (1)", "Favorite Movies (1)", "Favorite TV Shows (1)"), activity.headers())

        activity.card("One").performClick()
        assertEquals("http://127.0.0.1:8080/live/demo/secret/101.ts", activity.started().getStringExtra("CHANNEL_URL"))
        pressMenuAndChoose(activity.card("10-1"), 1)
        // Option 1 of a favourite movie's dialog is expected to start playback with a MOVIE_URL of
        // "1".
        assertEquals("1", activity.started().getStringExtra("MOVIE_URL"))
        pressMenuAndChoose(activity.card("10-1"), 0)
        // Option 0 removes the movie from favourites, and the rows reload without the movies row.
        waitUntil { activity.headers() == listOf("Favorite Channels (1)", "Favorite TV Shows (1)") }

        // Leaving right after a removal crashes nothing.
        val crashes = uncaught {
            // Removing the channel and leaving at once is expected to raise nothing in the reload
            // that follows.
            pressMenuAndChoose(activity.card("One"), 0)
            activity.findViewById<View>(R.id.nav_tv).performClick()
            activity.supportFragmentManager.executePendingTransactions()
            idleFor(1000)
        }
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun noFavoritesShowsTheEmptyRow() {
        val activity = start("favorites")
        waitUntil { activity.rows().isNotEmpty() }
        // With no favourites there is a single "Favorites" row whose text begins "No favorites
        // yet.".
        assertEquals(listOf("Favorites"), activity.headers())
        waitUntil { texts(activity.window.decorView).any { it.text.startsWith("No favorites yet.") } }
    }
}
