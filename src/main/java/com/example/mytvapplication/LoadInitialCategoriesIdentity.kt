package com.example.mytvapplication

/** Identity sort key: the category name itself. */
object LoadInitialCategoriesIdentity : (String) -> Comparable<*> {
    /**
     * Orders by raw name; String comparison is by UTF-16 units, case-sensitive.
     */
    override fun invoke(name: String): Comparable<*> = name
}
