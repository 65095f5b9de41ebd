/*
 * Suspending helper that returns the list from the DAO's getAllSeries call.
 */
package com.example.mytvapplication

suspend fun loadAllSeries(dao: SeriesDao): List<Series> {
    return dao.getAllSeries()
}
