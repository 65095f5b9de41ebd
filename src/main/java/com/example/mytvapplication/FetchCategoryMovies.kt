package com.example.mytvapplication

/**
 * Fetch the first page of movies for a category.
 */
suspend fun MoviesFragment.fetchCategoryMovies(category: String): List<Movie> {
    val database = AppDatabase.getDatabase(requireContext())
    val movieDao = database.movieDao()
    // Offset 0 returns only the first page of itemsPerCategory movies.
    return movieDao.getMoviesByCategory(category, itemsPerCategory, 0)
}
