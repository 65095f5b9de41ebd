/*
 * Hosts the video player screen and decides how it reacts to memory pressure. On first creation it
 * logs the incoming playback extras and places a PlaybackVideoFragment in the content view. The
 * low-memory and trim callbacks look that fragment up again and branch on isLongSession. Long
 * sessions keep running and only clean up memory. Anything else gets a garbage collection request,
 * or, at the running-low and critical trim levels, the activity is finished.
 */
package com.example.mytvapplication

import android.content.res.Configuration
import android.os.Bundle
import androidx.fragment.app.FragmentActivity

class PlaybackActivity : FragmentActivity() {
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Log activity creation and intent extras for debugging
        android.util.Log.d("PlaybackActivity", "=== PLAYBACK ACTIVITY CREATED ===")
        android.util.Log.d("PlaybackActivity", "Intent extras:")
        android.util.Log.d("PlaybackActivity", "CHANNEL_URL: ${intent.getStringExtra("CHANNEL_URL")}")
        android.util.Log.d("PlaybackActivity", "MOVIE_URL: ${intent.getStringExtra("MOVIE_URL")}")
        android.util.Log.d("PlaybackActivity", "SERIES_URL: ${intent.getStringExtra("SERIES_URL")}")
        android.util.Log.d("PlaybackActivity", "EPISODE_URL: ${intent.getStringExtra("EPISODE_URL")}")
        android.util.Log.d("PlaybackActivity", "EPISODE_TITLE: ${intent.getStringExtra("EPISODE_TITLE")}")
        
        // Only create the fragment if it's not already created
        if (savedInstanceState == null) {
            android.util.Log.d("PlaybackActivity", "Creating PlaybackVideoFragment")
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, PlaybackVideoFragment())
                .commit()
        }
    }
    
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        android.util.Log.d("PlaybackActivity", "Configuration changed: ${newConfig.orientation}")
    }
    
    override fun onLowMemory() {
        super.onLowMemory()
        android.util.Log.w("PlaybackActivity", "Low memory detected in PlaybackActivity")
        
        // Long sessions only clean up memory; otherwise request a garbage collection
        val playbackFragment = supportFragmentManager.findFragmentById(android.R.id.content) as? PlaybackVideoFragment
        if (playbackFragment?.isLongSession() == true) {
            android.util.Log.d("PlaybackActivity", "Long session: only cleaning up memory, not releasing player")
            MemoryManager.cleanupMemory()
            MemoryManager.cleanupBufferPool()
        } else {
            android.util.Log.d("PlaybackActivity", "Short session or fragment not found: releasing player")
            System.gc()
        }
    }
    
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        android.util.Log.d("PlaybackActivity", "Memory trim level: $level")
        
        // Other levels, such as TRIM_MEMORY_RUNNING_MODERATE, only reach the log line above.
        if (level == android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL ||
            level == android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            android.util.Log.w("PlaybackActivity", "Critical memory pressure detected")
            
            val playbackFragment = supportFragmentManager.findFragmentById(android.R.id.content) as? PlaybackVideoFragment
            if (playbackFragment?.isLongSession() == true) {
                android.util.Log.d("PlaybackActivity", "Long session: only cleaning up memory, not releasing player")
                playbackFragment.handleMemoryTrim()
            } else {
                android.util.Log.d("PlaybackActivity", "Short session or fragment not found: releasing player")
                // Finishing the activity also tears down the hosted fragment.
                finish()
            }
        }
    }
}
