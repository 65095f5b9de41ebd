/*
 * Shows a details screen for one movie on a TV remote. It first fills the views from the Movie
 * passed in the intent, then fetches fuller details in a coroutine and overwrites the same views
 * with them, while a dimmed overlay with a spinner covers the screen. The play button and the
 * center or enter key start PlaybackActivity with the movie's stream id. Until the fetch succeeds
 * they use the intent's Movie directly. After that they use the fetched movie data, which also
 * checks the stored IPTV type and credentials first.
 */
package com.example.mytvapplication

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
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

class MovieInfoActivity : FragmentActivity() {
    
    /**
     * Set only after a successful fetch, and onKeyDown uses it to choose between the two play
     * paths.
     */
    private var movieInfo: ApiService.MovieInfo? = null
    /**
     * Kept so updateWithDetailedInfo can fall back to the basic fields when a detailed field is
     * null.
     */
    private var movie: Movie? = null
    /**
     * Accessed with safe calls, so showLoading does nothing if the overlay was never created.
     */
    private var loadingOverlay: FrameLayout? = null
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set first, because the setup calls below look up views inside it.
        setContentView(R.layout.activity_movie_info)
        
        // Setup loading overlay
        setupLoadingOverlay()
        
        // Setup play button
        setupPlayButton()
        
        // Get the movie from intent
        movie = intent.getSerializableExtra("MOVIE") as? Movie
        
        // The fetch starts only when the extra casts to Movie; otherwise the screen closes without
        // showing anything.
        if (movie != null) {
            // Display basic info immediately
            displayBasicMovieInfo(movie!!)
            
            // Fetch detailed info
            fetchDetailedMovieInfo(movie!!.stream_id)
        } else {
            finish()
        }
    }
    
    private fun setupLoadingOverlay() {
        // The overlay is added as the last child of the content container, so it is drawn above
        // the layout's views.
        val rootView = findViewById<android.view.View>(android.R.id.content)
        loadingOverlay = FrameLayout(this).apply {
            // An alpha of 0x88 gives roughly 53% opaque black. toInt is needed because the literal
            // exceeds Int.MAX_VALUE and so is a Long.
            setBackgroundColor(0x88000000.toInt()) // Semi-transparent black
        }
        
        val progressBar = ProgressBar(this).apply {
            indeterminateDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
            // These sizes are raw pixels, not dp.
            layoutParams = FrameLayout.LayoutParams(100, 100).apply {
                gravity = android.view.Gravity.CENTER
            }
        }
        
        loadingOverlay?.addView(progressBar)
        
        // If the content view is not a ViewGroup, the overlay stays detached and later visibility
        // changes have no visible effect.
        if (rootView is android.view.ViewGroup) {
            rootView.addView(loadingOverlay)
        }
        
        // Hidden until fetchDetailedMovieInfo starts a request.
        loadingOverlay?.visibility = android.view.View.GONE
    }
    
    private fun showLoading(show: Boolean) {
        loadingOverlay?.visibility = if (show) android.view.View.VISIBLE else android.view.View.GONE
    }
    
    /**
     * Installs the initial listener. addPlayButton replaces it after a successful fetch, but these
     * focus flags remain so the D-pad can reach the button.
     */
    private fun setupPlayButton() {
        val playButton = findViewById<Button>(R.id.play_movie_button)
        playButton?.let {
            it.isFocusable = true
            it.isFocusableInTouchMode = true
            it.setOnClickListener {
                // Play the movie when button is clicked
                playMovieFromBasicInfo()
            }
        }
    }
    
    /**
     * Reads the extra again rather than the movie field. It sends stream_id as a string under
     * MOVIE_URL without checking any stored credentials.
     */
    private fun playMovieFromBasicInfo() {
        // Get the movie from intent and play it directly
        val movie = intent.getSerializableExtra("MOVIE") as? Movie
        if (movie != null) {
            val intent = Intent(this, PlaybackActivity::class.java)
            intent.putExtra("MOVIE_URL", movie.stream_id.toString())
            startActivity(intent)
        }
    }
    
    private fun displayBasicMovieInfo(movie: Movie) {
        // Display basic movie info immediately
        findViewById<TextView>(R.id.movie_title).text = movie.name ?: "Unknown Movie"
        // A null rating shows "Rating: N/A", and a null category_id shows "Category: Movie".
        findViewById<TextView>(R.id.movie_rating).text = "Rating: ${movie.rating ?: "N/A"}"
        findViewById<TextView>(R.id.movie_category).text = "Category: ${movie.category_id ?: "Movie"}"
        findViewById<TextView>(R.id.movie_plot).text = movie.plot ?: "No description available"
        
        // Build additional info from available Movie fields
        val additionalInfo = StringBuilder()
        
        // Five-based rating
        if (!movie.rating_5based.isNullOrBlank()) {
            // Every appended line ends with a newline, so the text ends in one. If no field is
            // present, the view is set to an empty string.
            additionalInfo.append("Rating (5-based): ${movie.rating_5based}\n")
        }
        
        // Added date
        if (!movie.added.isNullOrBlank()) {
            additionalInfo.append("Added: ${movie.added}\n")
        }
        
        // Adult content indicator
        if (movie.is_adult == 1) {
            additionalInfo.append("Content: Adult\n")
        }
        
        // Trailer availability
        if (!movie.trailer.isNullOrBlank()) {
            additionalInfo.append("Trailer: Available\n")
        }
        
        // TMDB ID
        if (!movie.tmdb.isNullOrBlank()) {
            additionalInfo.append("TMDB ID: ${movie.tmdb}\n")
        }
        
        findViewById<TextView>(R.id.movie_additional_info).text = additionalInfo.toString()
        
        // Load poster if available
        val posterView = findViewById<ImageView>(R.id.movie_poster)
        if (!movie.stream_icon.isNullOrBlank()) {
            // Glide decodes at 400x600 and caches both source and decoded images. A gray block
            // shows while loading and if loading fails.
            Glide.with(this)
                .load(movie.stream_icon)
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
            posterView.setImageDrawable(ColorDrawable(Color.GRAY))
        }
    }
    
    private fun fetchDetailedMovieInfo(movieId: Long) {
        // lifecycleScope cancels this work when the activity is destroyed. The request runs on IO
        // and the view updates run back on the main thread.
        lifecycleScope.launch {
            try {
                showLoading(true)
                
                // A null result is treated as a failed fetch and only logged; the basic info stays
                // on screen.
                val movieInfo = withContext(Dispatchers.IO) {
                    ApiService.getMovieInfo(this@MovieInfoActivity, movieId)
                }
                
                if (movieInfo != null) {
                    // Stored before the views update, so a center or enter press from then on
                    // plays using the fetched data.
                    this@MovieInfoActivity.movieInfo = movieInfo
                    updateWithDetailedInfo(movieInfo)
                } else {
                    Log.w("MovieInfoActivity", "Failed to fetch detailed movie info")
                }
            } catch (e: Exception) {
                Log.e("MovieInfoActivity", "Error fetching detailed movie info", e)
            } finally {
                // Runs on success, on a null result and on an exception, so the overlay never
                // stays visible after a fetch.
                showLoading(false)
            }
        }
    }
    
    private fun updateWithDetailedInfo(movieInfo: ApiService.MovieInfo) {
        val info = movieInfo.info
        val movieData = movieInfo.movie_data
        
        // Update title (use detailed name if available)
        findViewById<TextView>(R.id.movie_title).text = info.name ?: movie?.name ?: "Unknown Movie"
        
        // Update rating
        findViewById<TextView>(R.id.movie_rating).text = "Rating: ${info.rating ?: movie?.rating ?: "N/A"}"
        
        // Update category
        findViewById<TextView>(R.id.movie_category).text = "Genre: ${info.genre ?: movie?.category_id ?: "Movie"}"
        
        // Update plot
        findViewById<TextView>(R.id.movie_plot).text = info.plot ?: info.description ?: movie?.plot ?: "No description available"
        
        // Build additional info from all available fields
        val additionalInfo = StringBuilder()
        
        // This block fully replaces the additional text set from the basic info rather than adding
        // to it.
        if (!info.duration.isNullOrBlank()) {
            additionalInfo.append("Duration: ${info.duration}\n")
        }
        
        if (!info.releasedate.isNullOrBlank()) {
            additionalInfo.append("Release Date: ${info.releasedate}\n")
        }
        
        if (!info.director.isNullOrBlank()) {
            additionalInfo.append("Director: ${info.director}\n")
        }
        
        if (!info.cast.isNullOrBlank()) {
            additionalInfo.append("Cast: ${info.cast}\n")
        }
        
        if (!info.actors.isNullOrBlank()) {
            additionalInfo.append("Actors: ${info.actors}\n")
        }
        
        if (!info.country.isNullOrBlank()) {
            additionalInfo.append("Country: ${info.country}\n")
        }
        
        if (!info.age.isNullOrBlank()) {
            additionalInfo.append("Age Rating: ${info.age}\n")
        }
        
        if (!info.mpaa_rating.isNullOrBlank()) {
            additionalInfo.append("MPAA Rating: ${info.mpaa_rating}\n")
        }
        
        // A count of zero or less is skipped, as is null.
        if (info.rating_count_kinopoisk != null && info.rating_count_kinopoisk > 0) {
            additionalInfo.append("Kinopoisk Rating Count: ${info.rating_count_kinopoisk}\n")
        }
        
        if (!info.youtube_trailer.isNullOrBlank()) {
            additionalInfo.append("YouTube Trailer: Available\n")
        }
        
        if (!info.kinopoisk_url.isNullOrBlank()) {
            additionalInfo.append("Kinopoisk URL: Available\n")
        }
        
        if (!info.tmdb_id.isNullOrBlank()) {
            additionalInfo.append("TMDB ID: ${info.tmdb_id}\n")
        }
        
        // Prints the fields as they come, for example "Video: 1920x1080 h264".
        info.video?.let { video ->
            additionalInfo.append("Video: ${video.width}x${video.height} ${video.codec_name}\n")
        }
        
        info.audio?.let { audio ->
            additionalInfo.append("Audio: ${audio.channels}ch ${audio.codec_name}\n")
        }
        
        // Any non-null value is shown, including zero.
        if (info.bitrate != null) {
            additionalInfo.append("Bitrate: ${info.bitrate} kbps\n")
        }
        
        findViewById<TextView>(R.id.movie_additional_info).text = additionalInfo.toString()
        
        // Update poster if available
        val posterView = findViewById<ImageView>(R.id.movie_poster)
        // The first non-blank of the big cover, the movie image and the basic icon.
        val posterUrl = listOf(info.cover_big, info.movie_image, movie?.stream_icon).firstOrNull { !it.isNullOrBlank() }
        // If all three candidates are blank, no load starts and the poster from the basic info
        // stays.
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
        
        // Add play button functionality
        addPlayButton(movieData)
    }
    
    /**
     * Replaces the click listener set in setupPlayButton, so clicks now go through the credential
     * check in playMovie.
     */
    private fun addPlayButton(movieData: ApiService.MovieData) {
        // Update the existing play button in the layout
        val playButton = findViewById<Button>(R.id.play_movie_button)
        playButton?.let {
            it.setOnClickListener {
                playMovie(movieData)
            }
        }
    }
    
    private fun playMovie(movieData: ApiService.MovieData) {
        try {
            // Host, username and password are only tested for being non-blank; the intent carries
            // nothing but the stream id.
            val sp = getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)
            val type = sp.getString("type", null)
            
            // "xtream" with all three values present starts playback. "m3u" only shows a toast,
            // and any other type, including a missing one, shows "Unknown IPTV type".
            if (type == "xtream") {
                val host = sp.getString("host", null)
                val username = sp.getString("username", null)
                val password = sp.getString("password", null)
                
                if (!host.isNullOrBlank() && !username.isNullOrBlank() && !password.isNullOrBlank()) {
                    val movieId = movieData.stream_id
                    
                    // Send the stream_id to PlaybackActivity
                    val intent = Intent(this, PlaybackActivity::class.java)
                    intent.putExtra("MOVIE_URL", movieId.toString())
                    startActivity(intent)
                } else {
                    Toast.makeText(this, "Missing IPTV credentials", Toast.LENGTH_SHORT).show()
                }
            } else if (type == "m3u") {
                Toast.makeText(this, "Movie playback not available for M3U playlists", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "Unknown IPTV type", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Log.e("MovieInfoActivity", "Error playing movie", e)
            // e.message may be null, in which case the toast reads "Error playing movie: null".
            Toast.makeText(this, "Error playing movie: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * Back closes the screen. Center or enter plays using the fetched data if a fetch has
     * succeeded, else using the intent's Movie. Both cases return true, so the key is consumed.
     */
    override fun onKeyDown(keyCode: Int, event: android.view.KeyEvent?): Boolean {
        return when (keyCode) {
            android.view.KeyEvent.KEYCODE_BACK -> {
                finish()
                true
            }
            android.view.KeyEvent.KEYCODE_DPAD_CENTER, android.view.KeyEvent.KEYCODE_ENTER -> {
                // Play the movie when center button or enter is pressed
                movieInfo?.let { 
                    playMovie(it.movie_data)
                } ?: playMovieFromBasicInfo()
                true
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }
}
