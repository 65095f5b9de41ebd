package com.example.mytvapplication

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Load categories on IO dispatcher (MoviesFragment).
 */
suspend fun MoviesFragment.loadCategoriesOnIo(): List<String> = withContext(Dispatchers.IO) {
    // Database work runs on IO; the result returns to the caller's context.
    fetchMovieCategoriesFromDb()
}
