/*
 * Suspending wrapper that returns the movie list loadMoviesWithLogging produces for the activity.
 */
package com.example.mytvapplication

suspend fun fetchMovies(
    activity: ChannelLoadingActivity
): List<Movie> {
    return loadMoviesWithLogging(activity)
}
