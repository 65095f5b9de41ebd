/*
 * Reads category names through the movie DAO and logs the query's start and how many names came
 * back.
 */
package com.example.mytvapplication

/**
 * Fetch movie categories from database using MovieDao.getMovieCategories().
 */
suspend fun MoviesFragment.fetchMovieCategoriesFromDb(): List<String> {
    android.util.Log.d("MoviesFragment", "Fetching movie categories from database...")
    val db = AppDatabase.getDatabase(requireContext())
    val movieDao = db.movieDao()
    val categories = movieDao.getMovieCategories()
    android.util.Log.d("MoviesFragment", "Found ${categories.size} categories")
    return categories
}
