package com.example.mytvapplication

suspend fun ChannelLoadingActivity.loadSeriesIfNeeded(seriesDao: SeriesDao): List<Series> {
    val shows = ChannelList.fetchSeries(this@loadSeriesIfNeeded)
    // Log every tenth show and the last one
    for ((i, show) in shows.withIndex()) {
        val genre = show.genre ?: "Unknown Genre"
        // Same sampling as movies: with 12 shows it logs 1, 11 and 12.
        if (i % 10 == 0 || i == shows.size - 1) {
            addLog("TV Show (${i + 1}/${shows.size}): ${show.name} | Genre: $genre")
        }
    }
    addLog("Loaded ${shows.size} TV shows.")
    // Replace the stored series with the fetched ones
    seriesDao.deleteAllSeries()
    seriesDao.insertSeries(shows)
    addLog("Saved TV shows to database.")
    return shows
}
