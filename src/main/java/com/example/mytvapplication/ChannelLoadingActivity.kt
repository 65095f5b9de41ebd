/*
 * Runs the first content load behind a scrolling log screen, then opens ChoiceActivity on success
 * or closes itself three seconds after a failure. startChannelLoading drives the flow on a
 * main-thread coroutine scope and hops to Dispatchers.IO for database and server calls. It first
 * reads the channel and TV show tables to decide what can be reused, then has the top-level
 * helpers return cached rows or fetch fresh data for each kind of content. Every stage reports
 * progress through addLog, which may be called from any thread.
 */
package com.example.mytvapplication

import android.os.Bundle
import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext

class ChannelLoadingActivity : AppCompatActivity() {
    private lateinit var logTextView: TextView
    private lateinit var scrollView: ScrollView
    /**
     * Main is the default dispatcher, so UI calls and startActivity run on the main thread.
     * Database and network work switch to IO explicitly. It is cancelled in onDestroy, so a
     * screen that is gone neither goes on loading nor navigates.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_channel_loading)

        logTextView = findViewById(R.id.logTextView)
        scrollView = findViewById(R.id.scrollView)

        addLog("Starting channel loading process...")
        addLog("This may take a few minutes for the first time.")
        addLog("")

        // Start loading channels in background
        startChannelLoading()
    }

    override fun onDestroy() {
        coroutineScope.cancel()
        super.onDestroy()
    }

    private fun startChannelLoading() {
        coroutineScope.launch {
            try {
                addLog("=== SMART PARALLEL CONTENT LOADING STARTED ===")

                // Check what's already cached
                val database = AppDatabase.getDatabase(this@ChannelLoadingActivity)
                val channelDao = database.channelDao()
                val seriesDao = database.seriesDao()

                // Check if channels are already cached AND fresh
                val channelCount = withContext(Dispatchers.IO) { channelDao.getChannelCount() }
                val lastChannelUpdate = withContext(Dispatchers.IO) { channelDao.getLastUpdateTime() }
                val currentTime = System.currentTimeMillis()
                // With no recorded update time the age becomes Long.MAX_VALUE, so the channel
                // cache counts as stale even when rows exist.
                val channelCacheAge = if (lastChannelUpdate != null) currentTime - lastChannelUpdate else Long.MAX_VALUE
                // A non-empty table updated 25 hours ago is refetched.
                val channelCacheValid = channelCount > 0 && channelCacheAge < ChannelList.CACHE_DURATION_MS

                // Check if TV shows are already cached
                val seriesCount = withContext(Dispatchers.IO) { seriesDao.getSeriesCount() }
                // TV shows count as cached whenever at least one row exists, with no age check,
                // unlike channels.
                val seriesCacheValid = seriesCount > 0

                addLog("Channel cache: $channelCount, fresh: $channelCacheValid")
                addLog("TV show cache: $seriesCount, present: $seriesCacheValid")

                // Load all content with smart caching using supervisorScope for parallel execution
                var channels: List<Channel> = emptyList()
                var tvShows: List<Series> = emptyList()
                var movies: List<Movie> = emptyList()

                // The values are assigned inside the scope and read after it, so they are vars
                // that start as empty lists.
                try {
                    supervisorScope {
                        // Movies have no cache check and are fetched from the server on every run,
                        // then stored.
                        val (loadedChannels, loadedTvShows, loadedMovies) = loadChannelsSeriesAndMovies(this, channelCacheValid, seriesCacheValid,
                            database, this@ChannelLoadingActivity, channelCount, channelDao, seriesCount, seriesDao)

                        channels = loadedChannels
                        tvShows = loadedTvShows
                        movies = loadedMovies
                    }
                } catch (e: Exception) {
                    // Any exception thrown out of the parallel load reaches this catch, whichever
                    // kind of content failed.
                    addLog("❌ Error loading movies: ${e.message}")
                    // Check if we still have both channels and TV shows
                    val channelsPresent = withContext(Dispatchers.IO) { channelDao.getChannelCount() } > 0
                    val tvShowsPresent = withContext(Dispatchers.IO) { seriesDao.getSeriesCount() } > 0
                    // If either table is empty, the exception goes to the outer catch, which shows
                    // the error and closes the screen.
                    if (!channelsPresent || !tvShowsPresent) {
                        throw e // fail fast if either is missing
                    } else {
                        addLog("Channels and TV shows are already stored. Retrying only movies...")
                        try {
                            // On this path channels and tvShows keep their empty lists, so the
                            // summary line reports 0 for both even though the tables have rows.
                            movies = loadMoviesWithLogging(this@ChannelLoadingActivity)
                            // Save movies to DB
                            val movieDao = database.movieDao()
                            withContext(Dispatchers.IO) {
                                saveMovies(movieDao, movies, this@ChannelLoadingActivity)
                            }
                            addLog("Saved movies to database.")
                        } catch (e2: Exception) {
                            addLog("❌ Retried movie loading failed: ${e2.message}")
                            throw e2
                        }
                    }
                }


                addLog("")
                addLog("✅ All content loaded successfully!")
                addLog("Channels: ${channels.size}, TV Shows: ${tvShows.size}, Movies: ${movies.size}")
                addLog("Navigating to main screen...")

                // Navigate to choice screen after successful loading
                val intent = android.content.Intent(this@ChannelLoadingActivity, ChoiceActivity::class.java)
                startActivity(intent)
                // Finishing after startActivity removes this screen from the back stack, so Back
                // does not return to the loader.
                finish()

            } catch (e: Exception) {
                // A timeout gets its own message. Every other exception shows its own message
                // text.
                val errorMessage = when (e) {
                    is kotlinx.coroutines.TimeoutCancellationException -> {
                        "❌ Content loading timed out after 3 minutes."
                    }
                    else -> {
                        "❌ Error loading content: ${e.message}"
                    }
                }
                addLog("")
                addLog(errorMessage)
                addLog("Please check your credentials and try again.")

                // Show error for longer then finish
                delay(3000)
                finish()
            }
        }
    }

    /**
     * Public so the top-level helpers can log. runOnUiThread lets callers on IO threads touch the
     * views, and the append keeps earlier lines, so the text builds up as a log.
     */
    fun addLog(message: String) {
        runOnUiThread {
            logTextView.append("$message\n")
            // Auto-scroll to bottom
            scrollView.post {
                // Posting the scroll queues it behind the append, so it runs once the new text is
                // in the view and the view scrolls to the last line.
                scrollView.fullScroll(View.FOCUS_DOWN)
            }
        }
    }
}

/**
 * Logs on the caller's thread, then does the read or fetch on IO. Cached channels come straight
 * from the DAO. Otherwise the call goes to the activity-taking overload of the same name.
 */
suspend fun loadChannelsIfNeeded(
    channelCacheValid: Boolean,
    activity: ChannelLoadingActivity,
    channelCount: Int,
    channelDao: ChannelDao
): List<Channel> {
    return if (channelCacheValid) {
        activity.addLog("Using cached channel data ($channelCount channels)")
        withContext(Dispatchers.IO) {
            channelDao.getAllChannelsList()
        }
    } else {
        activity.addLog("=== FETCHING CHANNELS FROM SERVER ===")
        withContext(Dispatchers.IO) {
            loadChannelsIfNeeded(activity)
        }
    }
}

/**
 * Same shape as the channel helper. A valid cache returns every stored series, and otherwise the
 * activity's loadSeriesIfNeeded is given the DAO.
 */
suspend fun loadSeriesIfNeeded(
    seriesCacheValid: Boolean,
    activity: ChannelLoadingActivity,
    seriesCount: Int,
    seriesDao: SeriesDao
): List<Series> {
    return if (seriesCacheValid) {
        activity.addLog("Using cached TV show data ($seriesCount TV shows)")
        withContext(Dispatchers.IO) {
            seriesDao.getAllSeries()
        }
    } else {
        activity.addLog("=== FETCHING TV SHOWS (SERIES) FROM SERVER ===")
        withContext(Dispatchers.IO) {
            activity.loadSeriesIfNeeded(seriesDao)
        }
    }
}

/**
 * Movies have no cached branch here. Each call logs and then runs the activity's own
 * loadMoviesWithLogging on IO.
 */
suspend fun loadMoviesWithLogging(activity: ChannelLoadingActivity): List<Movie> {
    activity.addLog("=== FETCHING MOVIES FROM SERVER ===")
    return withContext(Dispatchers.IO) {
        activity.loadMoviesWithLogging()
    }
}
