package com.example.mytvapplication

/**
 * Sort key: index of the first popular category name contained in the mapped
 * category name, or Int.MAX_VALUE if none matches.
 */
class LoadInitialCategoriesSortKey(private val fragment: MoviesFragment) : (String) -> Comparable<*> {
    override fun invoke(name: String): Comparable<*> {
        // Names missing from categoryMap are matched as they are.
        val categoryName = ChannelList.categoryMap[name]?.first ?: name
        val categoryIndex = fragment.popularCategoryNames.indexOfFirst {
            categoryName.contains(it, ignoreCase = true)
        }
        // Unmatched names get MAX_VALUE and sort last; a third-name match gives 2.
        return if (categoryIndex != -1) categoryIndex else Int.MAX_VALUE
    }
}
