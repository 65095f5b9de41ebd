package com.example.mytvapplication

// Saves a list of movies to the database in batches.
suspend fun saveMovies(
    movieDao: MovieDao,
    movieList: List<Movie>,
    activity: ChannelLoadingActivity
) {
    // Runs before any insert, so an empty list leaves no movies stored.
    movieDao.deleteAllMovies()
    // Split into batches of 500
    val batches = movieList.chunked(500)
    // Example: 1,201 movies give batches of 500, 500 and 201.
    batches.forEachIndexed { index, batch ->
        activity.addLog("Saving movie batch ${index + 1}/${batches.size} (${batch.size} movies)")
        movieDao.insertMovies(batch)
    }
}
