package com.example.mytvapplication

/**
 * Loads the initial categories of MoviesFragment.
 */
fun MoviesFragment.loadInitialCategoriesStep() {
    // Thin wrapper; all behaviour lives in loadInitialCategories.
    loadInitialCategories()
}
