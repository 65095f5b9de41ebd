package com.example.mytvapplication

// Replaces all stored movies, inserting them in batches of 500
suspend fun saveMovieBatches(movieDao: MovieDao, movieList: List<Movie>, activity: ChannelLoadingActivity) {
    // The table is cleared first, so an empty list leaves no movies stored.
    movieDao.deleteAllMovies()
    movieList
        .chunked(500)
        .forEachIndexed { index, batch ->
            activity.addLog("Saving movie batch ${index + 1}/${(movieList.size + 499) / 500} (${batch.size} movies)")
            movieDao.insertMovies(batch)
        }
}
