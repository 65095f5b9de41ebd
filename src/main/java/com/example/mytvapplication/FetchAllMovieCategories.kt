/*
 * Suspends while the movie DAO lists every category in the app database.
 */
package com.example.mytvapplication

suspend fun MoviesFragment.fetchAllMovieCategories(): List<String> {
    val database = AppDatabase.getDatabase(requireContext())
    val movieDao = database.movieDao()
    return movieDao.getMovieCategories()
}
