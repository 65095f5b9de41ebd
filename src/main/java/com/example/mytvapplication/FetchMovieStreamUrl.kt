/*
 * Builds a playable stream URL for a movie id from the stored IPTV settings and the movie's row in
 * the local database. The saved "type" preference picks the path. Xtream builds a URL from host,
 * username and password. M3U reuses the movie's direct_source. Any other value yields null. Every
 * failure, including a thrown exception, also ends as null, so callers must treat null as meaning
 * there is no playable stream.
 */
package com.example.mytvapplication

import android.content.Context

suspend fun PlaybackVideoFragment.fetchMovieStreamUrl(movieId: Long): String? {
    return try {
        android.util.Log.d("PlaybackVideoFragment", "=== GETTING MOVIE STREAM URL ===")
        android.util.Log.d("PlaybackVideoFragment", "Movie ID: $movieId")
        
        // First try to get the movie from the database
        val db = AppDatabase.getDatabase(requireContext())
        // A missing row leaves movie null, and the Xtream path still works by falling back to the
        // mp4 extension.
        val movie = db.movieDao().getMovieById(movieId)
        android.util.Log.d("PlaybackVideoFragment", "Movie from database: ${movie?.name}")
        android.util.Log.d("PlaybackVideoFragment", "Movie direct_source: ${movie?.direct_source}")
        android.util.Log.d("PlaybackVideoFragment", "Movie container_extension: ${movie?.container_extension}")
        
        val sp = requireContext().getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)
        val type = sp.getString("type", null)
        android.util.Log.d("PlaybackVideoFragment", "IPTV type: $type")
        
        if (type == "xtream") {
            val host = sp.getString("host", null)
            val user = sp.getString("username", null)
            val pass = sp.getString("password", null)
            android.util.Log.d("PlaybackVideoFragment", "Xtream credentials - Host: $host, Username: $user, Password: ${if (pass.isNullOrBlank()) "BLANK" else "SET"}")
            
            if (!host.isNullOrBlank() && !user.isNullOrBlank() && !pass.isNullOrBlank()) {
                val extension = movie?.container_extension ?: "mp4"
                // Trailing slashes on the host are dropped so the path never gets a double slash.
                // For id 42 with no stored extension, the URL ends in /movie/<user>/<pass>/42.mp4.
                val finalUrl = "${host.trimEnd('/')}/movie/$user/$pass/${movieId}.$extension"
                // The password is masked so it never reaches the log
                android.util.Log.d("PlaybackVideoFragment", "Generated Xtream movie URL: ${host.trimEnd('/')}/movie/$user/****/${movieId}.$extension")
                finalUrl
            } else {
                android.util.Log.e("PlaybackVideoFragment", "Missing Xtream credentials")
                null
            }
        } else if (type == "m3u") {
            // For M3U, movies aren't typically supported, but we can check direct_source
            android.util.Log.d("PlaybackVideoFragment", "Using M3U direct source: ${movie?.direct_source}")
            // A null movie and a blank direct_source both land in the else branch.
            if (!movie?.direct_source.isNullOrBlank()) {
                movie?.direct_source
            } else {
                android.util.Log.e("PlaybackVideoFragment", "Movies are not available with M3U playlists")
                null
            }
        } else {
            android.util.Log.e("PlaybackVideoFragment", "Unknown IPTV type: $type")
            null
        }
    } catch (e: Exception) {
        android.util.Log.e("PlaybackVideoFragment", "Error getting movie stream URL", e)
        null
    }
}
