/*
 * Shows a series handed in through the launching intent, first from that intent object and then
 * from richer data fetched through ApiService, and builds a grid of episode buttons. onCreate
 * reads the extra, fills the views, and starts a coroutine that fetches details off the main
 * thread behind a dimmed overlay. On success, updateWithDetailedInfo rewrites the same views and
 * rebuilds the episode container. Each episode button opens an info dialog or starts playback,
 * which builds a stream URL from credentials in shared preferences and passes it to
 * PlaybackActivity. The overlay must exist before the fetch starts, because showLoading only
 * toggles it.
 */
package com.example.mytvapplication

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Uses FragmentActivity with D-pad key handling, so the episode grid is built to be navigated by
 * focus rather than touch.
 */
class SeriesInfoActivity : FragmentActivity() {

    /**
     * Also the fallback source for name, genre, plot and cover when the detailed response leaves
     * those fields null.
     */
    private var series: Series? = null
    /**
     * Holds the most recent non-null result of fetchDetailedSeriesInfo.
     */
    private var seriesInfo: ApiService.SeriesInfo? = null
    /**
     * Stays null until setupLoadingOverlay runs; while it is null, showLoading does nothing.
     */
    private var loadingOverlay: FrameLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_series_info)
        
        setupLoadingOverlay()
        
        // The safe cast gives null when the extra is missing or is not a Series, and that leads to
        // the finish below.
        series = intent.getSerializableExtra("SERIES") as? Series
        
        series?.let {
            displayBasicSeriesInfo(it)
            // The fetch starts after the basic display, so the intent data stays on screen while
            // the network call runs.
            fetchDetailedSeriesInfo(it.series_id)
        } ?: run {
            finish()
        }
    }

    private fun setupLoadingOverlay() {
        // The overlay is added as the last child of the content frame, so it draws on top of the
        // inflated layout.
        val rootView = findViewById<View>(android.R.id.content)
        
        loadingOverlay = FrameLayout(this).apply {
            // The literal is a Long above the Int range, so toInt() is needed; the alpha byte 0x88
            // makes the black roughly half transparent.
            setBackgroundColor(0x88000000.toInt())
            
            val progressBar = ProgressBar(this@SeriesInfoActivity).apply {
                // SRC_IN keeps the spinner's shape and replaces its colour with opaque white.
                indeterminateDrawable.setColorFilter(
                    0xFFFFFFFF.toInt(),
                    android.graphics.PorterDuff.Mode.SRC_IN
                )
                
                // These sizes are raw pixels, not dp, so the spinner's apparent size depends on
                // screen density.
                layoutParams = FrameLayout.LayoutParams(100, 100).apply {
                    gravity = android.view.Gravity.CENTER
                }
            }
            
            addView(progressBar)
        }
        
        // If the content view is not a ViewGroup, the overlay is never attached, and later
        // visibility changes have no visible effect.
        if (rootView is ViewGroup) {
            rootView.addView(loadingOverlay)
        }
        
        loadingOverlay?.visibility = View.GONE
    }

    private fun showLoading(show: Boolean) {
        // When visible, the overlay covers the whole content frame above the series views.
        loadingOverlay?.visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun displayBasicSeriesInfo(series: Series) {
        // The elvis fallbacks only catch null, so an empty or blank name, genre or plot is shown
        // as it is.
        findViewById<TextView>(R.id.series_title).text = series.name ?: "Unknown Series"
        findViewById<TextView>(R.id.series_genre).text = "Genre: ${series.genre ?: "TV Show"}"
        findViewById<TextView>(R.id.series_plot).text = series.plot ?: "No description available"
        
        // Display all available additional information
        val additionalInfo = StringBuilder()
        
        // Rating information
        if (!series.rating.isNullOrBlank()) {
            // Each line is appended only for a non-null, non-blank field and ends in a newline.
            // For example, rating "7.5" plus a director gives "Rating: 7.5\nDirector: …\n", and
            // with no fields set the text is empty.
            additionalInfo.append("Rating: ${series.rating}\n")
        }
        if (!series.rating_5based.isNullOrBlank()) {
            additionalInfo.append("Rating: 5 base ${series.rating_5based}/5\n")
        }
        
        // Last modified
        if (!series.last_modified.isNullOrBlank()) {
            additionalInfo.append("Last Modified: ${series.last_modified}\n")
        }
        
        // YouTube trailer
        if (!series.youtube_trailer.isNullOrBlank()) {
            additionalInfo.append("Trailer: Available\n")
        }
        
        // TMDB
        if (!series.tmdb.isNullOrBlank()) {
            additionalInfo.append("TMDB ID: ${series.tmdb}\n")
        }
        
        // Director
        if (!series.director.isNullOrBlank()) {
            additionalInfo.append("Director: ${series.director}\n")
        }

        // Cast
        if (!series.cast.isNullOrBlank()) {
            additionalInfo.append("Cast: ${series.cast}\n")
        }

        // Release date
        if (!series.release_date.isNullOrBlank()) {
            additionalInfo.append("Release Date: ${series.release_date}\n")
        }
        
        // The two release-date fields are checked separately, so when both are set, two "Release
        // Date" lines appear.
        if (!series.releaseDate.isNullOrBlank()) {
            additionalInfo.append("Release Date: ${series.releaseDate}\n")
        }
        
        // Episode runtime
        if (!series.episode_run_time.isNullOrBlank()) {
            additionalInfo.append("Episode Runtime: ${series.episode_run_time}\n")
        }
        
        findViewById<TextView>(R.id.series_additional_info).text = additionalInfo.toString()

        val posterView = findViewById<ImageView>(R.id.series_poster)
        
        if (!series.cover.isNullOrBlank()) {
            // Glide shows gray while loading and on failure, decodes at 400×600, and caches both
            // the original and the resized image on disk.
            Glide.with(this)
                .load(series.cover)
                .apply(
                    RequestOptions()
                        .centerCrop()
                        .placeholder(ColorDrawable(Color.GRAY))
                        .error(ColorDrawable(Color.GRAY))
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .override(400, 600)
                )
                .into(posterView)
        } else {
            // Without a cover URL, the poster gets the same plain gray used as the Glide
            // placeholder.
            posterView.setImageDrawable(ColorDrawable(Color.GRAY))
        }
    }

    private fun fetchDetailedSeriesInfo(seriesId: Long) {
        // lifecycleScope cancels this coroutine when the activity is destroyed; the code outside
        // withContext runs on the main thread, so it can touch views.
        lifecycleScope.launch {
            try {
                showLoading(true)
                
                // Only the network call runs on the IO dispatcher, and its result comes back to
                // the main thread.
                val info = withContext(Dispatchers.IO) {
                    ApiService.getSeriesInfo(this@SeriesInfoActivity, seriesId)
                }
                
                // A null result leaves the basic intent-based display in place and only logs a
                // warning.
                if (info != null) {
                    seriesInfo = info
                    updateWithDetailedInfo(info)
                } else {
                    Log.w("SeriesInfoActivity", "Failed to fetch detailed series info")
                }
            } catch (e: Exception) {
                Log.e("SeriesInfoActivity", "Error fetching detailed series info", e)
            } finally {
                // Runs on success, on a null result and on an exception, so the overlay is not
                // left covering the screen.
                showLoading(false)
            }
        }
    }

    private fun updateWithDetailedInfo(info: ApiService.SeriesInfo) {
        // This local shadows the field of the same name and may itself be null, which is why every
        // access below uses a safe call.
        val seriesInfo = info.info
        
        // Three-level fallback: the detailed value, then the intent value, then the placeholder
        // text.
        findViewById<TextView>(R.id.series_title).text = seriesInfo?.name ?: series?.name ?: "Unknown Series"
        findViewById<TextView>(R.id.series_genre).text = "Genre: ${seriesInfo?.genre ?: series?.genre ?: "TV Show"}"
        findViewById<TextView>(R.id.series_plot).text = seriesInfo?.plot ?: series?.plot ?: "No description available"

        // Build comprehensive additional info
        val additionalInfo = StringBuilder()
        
        // Rating information
        if (!seriesInfo?.rating.isNullOrBlank()) {
            // A null seriesInfo makes isNullOrBlank true, so a line appears only when both the
            // info object and the field are present. Unlike the title and plot, these lines are
            // not merged with intent data, so a field missing from the response disappears from
            // the text.
            additionalInfo.append("Rating: ${seriesInfo?.rating}\n")
        }
        if (!seriesInfo?.rating_5based.isNullOrBlank()) {
            additionalInfo.append("Rating: 5 base ${seriesInfo?.rating_5based}/5\n")
        }
        
        // Release date
        if (!seriesInfo?.release_date.isNullOrBlank()) {
            additionalInfo.append("Release Date: ${seriesInfo?.release_date}\n")
        }
        if (!seriesInfo?.releaseDate.isNullOrBlank()) {
            additionalInfo.append("Release Date: ${seriesInfo?.releaseDate}\n")
        }
        
        // Episode runtime
        if (!seriesInfo?.episode_run_time.isNullOrBlank()) {
            additionalInfo.append("Episode Runtime: ${seriesInfo?.episode_run_time}\n")
        }
        
        // Director
        if (!seriesInfo?.director.isNullOrBlank()) {
            additionalInfo.append("Director: ${seriesInfo?.director}\n")
        }
        
        // Cast
        if (!seriesInfo?.cast.isNullOrBlank()) {
            additionalInfo.append("Cast: ${seriesInfo?.cast}\n")
        }
        
        // YouTube trailer
        if (!seriesInfo?.youtube_trailer.isNullOrBlank()) {
            additionalInfo.append("YouTube Trailer: Available\n")
        }
        
        // TMDB
        if (!seriesInfo?.tmdb.isNullOrBlank()) {
            additionalInfo.append("TMDB ID: ${seriesInfo?.tmdb}\n")
        }
        
        // Last modified
        if (!seriesInfo?.last_modified.isNullOrBlank()) {
            additionalInfo.append("Last Modified: ${seriesInfo?.last_modified}\n")
        }
        
        // Seasons information
        info.seasons?.let { seasons ->
            additionalInfo.append("Seasons: ${seasons.size}\n")
            // Prints the season count, then one line per season in list order, e.g. "  Season 1:
            // 10 episodes".
            seasons.forEach { season ->
                additionalInfo.append("  ${season.name}: ${season.episode_count} episodes\n")
            }
        }
        
        // Episodes information
        info.episodes?.let { episodes ->
            val totalEpisodes = episodes.values.sumOf { it.size }
            // With {"1": 10 episodes, "2": 8 episodes}, the total is 18, followed by one line per
            // key.
            additionalInfo.append("Total Episodes: $totalEpisodes\n")
            
            // Show episode count per season
            episodes.entries.sortedBy { it.key.toIntOrNull() ?: 0 }.forEach { (season, episodeList) ->
                additionalInfo.append("  Season $season: ${episodeList.size} episodes\n")
            }
        }
        
        // This replaces the text built in displayBasicSeriesInfo completely.
        findViewById<TextView>(R.id.series_additional_info).text = additionalInfo.toString()

        val posterView = findViewById<ImageView>(R.id.series_poster)
        // If both URLs are null or blank, no load happens and the poster keeps whatever
        // displayBasicSeriesInfo set.
        val posterUrl = seriesInfo?.cover ?: series?.cover

        if (!posterUrl.isNullOrBlank()) {
            Glide.with(this)
                .load(posterUrl)
                .apply(
                    RequestOptions()
                        .centerCrop()
                        .placeholder(ColorDrawable(Color.GRAY))
                        .error(ColorDrawable(Color.GRAY))
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .override(400, 600)
                )
                .into(posterView)
        }

        // Add episode buttons for each episode in a dedicated container
        info.episodes?.let { episodes ->
            addEpisodesButtons(episodes)
        }
    }


    private fun addEpisodesButtons(episodes: Map<String, List<ApiService.Episode>>) {
        val container = findViewById<LinearLayout>(R.id.episodes_container)

        // findViewById returns null when the layout has no view with this id, so the screen still
        // works without an episode area.
        if (container == null) {
            Log.w("SeriesInfoActivity", "episodes_container not found in layout")
            return
        }

        // Clearing first means repeated calls rebuild the list instead of appending duplicates.
        container.removeAllViews()

        val titleView = TextView(this).apply {
            text = "Episodes:"
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 18f
            setPadding(0, 20, 0, 10)
        }
        container.addView(titleView)

        // Show all episodes for each season
        episodes.entries.sortedBy { it.key.toIntOrNull() ?: 0 }.forEach { (season, episodeList) ->
            val seasonLabel = TextView(this).apply {
                // Seasons are ordered by the numeric value of their key, so "10" comes after "2".
                // Keys that are not numbers count as 0 and sort first, and the stable sort keeps
                // their map order.
                text = "Season $season"
                setTextColor(0xFFFFFF00.toInt())
                textSize = 16f
                setPadding(0, 15, 0, 5)
            }
            container.addView(seasonLabel)
            
            // Add episode count info
            val episodeCountLabel = TextView(this).apply {
                // episodeList.size counts entries in the list, whatever episode numbers they
                // carry.
                text = "(${episodeList.size} episodes - showing all episodes)"
                setTextColor(0xFFCCCCCC.toInt())
                textSize = 12f
                setPadding(0, 0, 0, 10)
            }
            container.addView(episodeCountLabel)

            // Create vertical layout for this season
            val verticalLayout = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                // Holds one horizontal row per chunk of ten episodes for this season.
                setPadding(0, 5, 0, 15)
            }

            // Sort episodes by episode number before displaying
            val sortedEpisodes = episodeList.sortedBy { it.episode_num ?: 0 }

            // Add all episodes for this season, 10 per row
            for (i in 0 until sortedEpisodes.size step 10) {
                // The outer loop steps by ten; for 23 episodes, i takes 0, 10 and 20, giving rows
                // of 10, 10 and 3.
                val horizontalLayout = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    setPadding(0, 2, 0, 2)
                }

                // Add up to 10 episodes horizontally
                for (j in 0 until 10) {
                    val episodeIndex = i + j
                    // Indexes past the end are skipped, so the last row can be shorter. With width
                    // 0 and weight 1, its buttons stretch to share the full row.
                    if (episodeIndex < sortedEpisodes.size) {
                        val episode = sortedEpisodes[episodeIndex]
                        val btn = Button(this).apply {
                            // After the sort above, episodes with a null episode_num come first,
                            // and their label shows the interpolated null value.
                            text = "Ep${episode.episode_num}"
                            setTextColor(0xFFFFFFFF.toInt())
                            setBackgroundColor(Color.parseColor("#2196F3")) // Lighter blue
                            setPadding(10, 5, 10, 5)
                            textSize = 10f
                            // Both focus flags let the D-pad move between buttons and trigger the
                            // focus listener.
                            isFocusable = true
                            isFocusableInTouchMode = true

                            layoutParams = LinearLayout.LayoutParams(
                                0,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                            ).apply {
                                weight = 1f
                                setMargins(1, 0, 1, 0)
                            }

                            // Listeners read the episode back from the tag, which the click and
                            // key handlers depend on.
                            tag = episode
                            contentDescription = episode.title ?: "Episode ${episode.episode_num}"

                            // Focus recolours, enlarges and raises the button. The unfocused
                            // branch restores exactly the initial colour, scale, elevation and
                            // 10/5 padding set above.
                            setOnFocusChangeListener { view, hasFocus ->
                                if (hasFocus) {
                                    // Prominent focus highlight
                                    view.setBackgroundColor(Color.parseColor("#FF5722")) // Bright orange
                                    view.alpha = 1.0f
                                    view.scaleX = 1.15f
                                    view.scaleY = 1.15f
                                    view.elevation = 8f
                                    view.setPadding(12, 7, 12, 7)

                                    // Use proper episode object for toast
                                    val episodeTag = view.tag as? ApiService.Episode
                                    // episodeIndex is captured per button, so the toast fires only
                                    // when focus lands on the season's last episode; with 23
                                    // episodes, that is index 22.
                                    if (episodeTag != null && episodeIndex == sortedEpisodes.size - 1) { // Only show toast for last button
                                        Toast.makeText(this@SeriesInfoActivity, "Episode ${episodeTag.episode_num}: ${episodeTag.title}", Toast.LENGTH_SHORT).show()
                                    }
                                } else {
                                    // Return to original color
                                    view.setBackgroundColor(Color.parseColor("#2196F3")) // Light blue (original)
                                    view.alpha = 1.0f
                                    view.scaleX = 1.0f
                                    view.scaleY = 1.0f
                                    view.elevation = 0f
                                    view.setPadding(10, 5, 10, 5)
                                }
                            }

                            setOnClickListener { view ->
                                val episodeTag = view.tag as? ApiService.Episode
                                // A click (touch or otherwise) opens the confirmation dialog
                                // rather than playing directly.
                                episodeTag?.let { showEpisodeInfo(it) }
                            }

                            setOnLongClickListener { view ->
                                val episodeTag = view.tag as? ApiService.Episode
                                episodeTag?.let { 
                                    playEpisode(it)
                                    Toast.makeText(this@SeriesInfoActivity, "Playing Episode ${episodeTag.episode_num}", Toast.LENGTH_SHORT).show()
                                }
                                // Returning true marks the long press as handled, so Android does
                                // not also deliver a click that would open the dialog.
                                true
                            }
                            
                            // Add key listeners for remote control support
                            setOnKeyListener { view, keyCode, event ->
                                when {
                                    keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER || keyCode == android.view.KeyEvent.KEYCODE_ENTER -> {
                                        // Only ACTION_DOWN of center or enter is consumed to open
                                        // the dialog. Other actions of those keys, and all other
                                        // keys, return false and continue to default handling.
                                        if (event.action == android.view.KeyEvent.ACTION_DOWN) {
                                            val episodeTag = view.tag as? ApiService.Episode
                                            if (episodeTag != null) {
                                                showEpisodeInfo(episodeTag)
                                            }
                                            return@setOnKeyListener true
                                        }
                                    }
                                }
                                false
                            }
                        }
                        horizontalLayout.addView(btn)
                    }
                }
                verticalLayout.addView(horizontalLayout)
            }

            container.addView(verticalLayout)
        }
    }

    private fun showEpisodeInfo(episode: ApiService.Episode) {
        // The title falls back to the episode number, and the duration falls back when either the
        // info object or its duration is null.
        val info = "Episode ${episode.episode_num}\n" +
                "Title: ${episode.title ?: "Episode ${episode.episode_num}"}\n" +
                "Duration: ${episode.info?.duration ?: "Unknown duration"}\n" +
                "Click OK to play"
        
        // Play hands the same episode to playEpisode; Cancel has no listener, so it only dismisses
        // the dialog.
        AlertDialog.Builder(this)
            .setTitle("Episode Information")
            .setMessage(info)
            .setPositiveButton("Play") { _, _ ->
                playEpisode(episode)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun playEpisode(episode: ApiService.Episode) {
        try {
            // Get IPTV credentials from SharedPreferences
            val sharedPrefs = getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)
            // The stored type chooses the branch below; a missing key gives null and lands in the
            // "Unknown IPTV type" case.
            val type = sharedPrefs.getString("type", null)
            
            // Only xtream type supports episode playback
            if (type == "xtream") {
                val host = sharedPrefs.getString("host", null)
                val username = sharedPrefs.getString("username", null)
                val password = sharedPrefs.getString("password", null)
                
                // All three credentials must be non-null and non-blank before any URL is built.
                if (!host.isNullOrBlank() && !username.isNullOrBlank() && !password.isNullOrBlank()) {
                    // Construct episode URL
                    val episodeUrl = "${host.trimEnd('/')}/series/${username}/${password}/${episode.id}.${episode.container_extension}"
                    
                    val intent = Intent(this, PlaybackActivity::class.java).apply {
                        putExtra("EPISODE_URL", episodeUrl)
                        // The title may be null; it is passed unchanged to PlaybackActivity.
                        putExtra("EPISODE_TITLE", episode.title)
                    }
                    startActivity(intent)
                } else {
                    Toast.makeText(this, "Missing IPTV credentials", Toast.LENGTH_SHORT).show()
                }
            } else if (type == "m3u") {
                Toast.makeText(this, "Episode playback not available for M3U playlists", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "Unknown IPTV type", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Log.e("SeriesInfoActivity", "Error playing episode", e)
            // Covers failures from reading preferences or starting the activity, and shows the
            // exception message to the user.
            Toast.makeText(this, "Error playing episode: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
    
    override fun onKeyDown(keyCode: Int, event: android.view.KeyEvent?): Boolean {
        // These keys reach the activity only when the focused view has not already consumed them,
        // as the episode buttons do on key down.
        return when (keyCode) {
            android.view.KeyEvent.KEYCODE_BACK -> {
                // Back closes the screen directly instead of going through the default back
                // handling.
                finish()
                true
            }
            // Center and enter are consumed here so that unhandled presses do nothing at the
            // activity level.
            android.view.KeyEvent.KEYCODE_DPAD_CENTER, android.view.KeyEvent.KEYCODE_ENTER -> {
                // Consume center/enter key
                true
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }
}
