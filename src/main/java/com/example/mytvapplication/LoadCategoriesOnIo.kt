package com.example.mytvapplication

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the movie categories on the IO dispatcher.
 */
suspend fun MoviesFragment.loadCategoriesOnIo(): List<String> = withContext(Dispatchers.IO) {
    // Database work runs on IO; the result returns to the caller's context.
    fetchMovieCategoriesFromDb()
}
