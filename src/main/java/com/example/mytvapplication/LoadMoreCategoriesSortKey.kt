/*
 * Ranks a category by the earliest popular name found within its mapped name.
 */
package com.example.mytvapplication

class LoadMoreCategoriesSortKey(private val fragment: MoviesFragment) : (String) -> Comparable<*> {
    override fun invoke(name: String): Comparable<*> {
        val categoryName = ChannelList.categoryMap[name]?.first ?: name
        val categoryIndex = fragment.popularCategoryNames.indexOfFirst {
            categoryName.contains(it, ignoreCase = true)
        }
        // Unmatched names get Int.MAX_VALUE, so they sort after every matched index.
        return if (categoryIndex != -1) categoryIndex else Int.MAX_VALUE
    }
}
