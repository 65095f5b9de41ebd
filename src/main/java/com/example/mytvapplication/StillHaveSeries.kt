package com.example.mytvapplication

// Check if the app still has the series saved in the database
suspend fun stillHaveSeries(seriesDao: SeriesDao): Boolean {
    // True as soon as one series row exists; zero rows gives false.
    return seriesDao.getSeriesCount() > 0
}
