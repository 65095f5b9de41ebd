/*
 * Loads the movie list for the saved provider type and reports progress through the activity's
 * addLog. Only "xtream" fetches anything; "m3u" and any other or missing type return an empty
 * list.
 */
package com.example.mytvapplication

import android.content.Context

suspend fun ChannelLoadingActivity.loadMoviesWithLogging(): List<Movie> {
    val prefs = getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)
    val type = prefs.getString("type", null)
    val movies = when (type) {
        "xtream" -> {
            addLog("Fetching movies from Xtream Codes API...")
            ChannelList.fetchMovies(this@loadMoviesWithLogging)
        }
        "m3u" -> {
            // For M3U, movies are not currently supported
            addLog("M3U playlists typically don't include VOD content.")
            addLog("Movies are not available with M3U playlists.")
            emptyList<Movie>()
        }
        else -> {
            addLog("Unknown IPTV type: $type")
            emptyList<Movie>()
        }
    }
    // Log every tenth movie and the last one
    for ((i, movie) in movies.withIndex()) {
        val rating = movie.rating ?: "No Rating"
        // With 25 movies this logs 1/25, 11/25, 21/25 and 25/25; an empty list logs none of these
        // lines.
        if (i % 10 == 0 || i == movies.size - 1) {
            addLog("Movie (${i + 1}/${movies.size}): ${movie.name} | Rating: $rating")
        }
    }
    addLog("Loaded ${movies.size} movies.")
    return movies
}
