/*
 * Waits two seconds, then calls retryPlayback. Cancelling the calling coroutine during the wait
 * skips the retry entirely.
 */
package com.example.mytvapplication

import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import kotlinx.coroutines.delay

suspend fun PlaybackVideoFragment.retryPlaybackAfterDelay(url: String, dataSourceFactory: DefaultHttpDataSource.Factory) {
    delay(2000) // Wait 2 seconds before retry
    retryPlayback(url, dataSourceFactory)
}
