package com.example.mytvapplication

/**
 * Load initial categories (MoviesFragment).
 */
fun MoviesFragment.loadInitialCategoriesStep() {
    // Thin wrapper; all behaviour lives in loadInitialCategories.
    loadInitialCategories()
}
