package com.example.mytvapplication

/**
 * Fetch the first page of movies for a category loaded by loadMoreCategories.
 */
suspend fun MoviesFragment.fetchMoreCategoryMovies(category: String): List<Movie> {
    val database = AppDatabase.getDatabase(requireContext())
    val movieDao = database.movieDao()
    // Always offset 0: each newly loaded category starts from its first page.
    return movieDao.getMoviesByCategory(category, itemsPerCategory, 0)
}
