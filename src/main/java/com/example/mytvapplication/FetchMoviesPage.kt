package com.example.mytvapplication

/**
 * Fetch one page of movies for a category, starting at the given offset.
 */
suspend fun MoviesFragment.fetchMoviesPage(category: String, currentOffset: Int): List<Movie> {
    val database = AppDatabase.getDatabase(requireContext())
    val movieDao = database.movieDao()
    // With itemsPerCategory 20, offsets 0, 20 and 40 give pages one to three.
    return movieDao.getMoviesByCategory(category, itemsPerCategory, currentOffset)
}
