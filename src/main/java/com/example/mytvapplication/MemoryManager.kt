package com.example.mytvapplication

import android.util.Log

/**
 * Basic memory manager for IPTV streaming
 * Monitors memory usage and provides cleanup methods for live TV playback
 * Memory checks before playback can be turned off
 */
object MemoryManager {
    private const val TAG = "MemoryManager"
    
    // Memory checks before playback - enabled by default
    private var mMemoryChecksEnabled = true
    
    /**
     * Check if memory usage is high and cleanup is needed
     * @return true if memory pressure is high
     */
    fun isMemoryPressure(): Boolean {
        // Heap figures are for this process's runtime only, not the whole device.
        val runtime = Runtime.getRuntime()
        val usedMemory = runtime.totalMemory() - runtime.freeMemory()
        val maxMemory = runtime.maxMemory()
        // Long integer math with the multiply first. For example, 192MB used of 256MB max gives
        // 75, which is not pressure because the test is strictly above 75.
        val memoryUsagePercent = (100 * usedMemory) / maxMemory
        
        Log.d(TAG, "Memory usage: ${memoryUsagePercent}% (${usedMemory/1024/1024}MB / ${maxMemory/1024/1024}MB)")
        
        return memoryUsagePercent > 75
    }
    
    /**
     * Perform memory cleanup for IPTV streams
     */
    fun cleanupMemory() {
        Log.d(TAG, "Performing memory cleanup for IPTV stream")
        
        // Suggest garbage collection to free up memory
        System.gc()
        System.runFinalization()
        System.gc()
        
        Log.d(TAG, "Free memory after cleanup: ${Runtime.getRuntime().freeMemory()/1024/1024}MB")
    }
    
    /**
     * Get current memory information
     * @return Memory usage information as a string
     */
    fun getMemoryInfo(): String {
        val runtime = Runtime.getRuntime()
        val totalMemory = runtime.totalMemory()
        val freeMemory = runtime.freeMemory()
        val usedMemory = totalMemory - freeMemory
        val maxMemory = runtime.maxMemory()
        
        return "Memory Info:\n" +
               "Total: ${totalMemory/1024/1024}MB\n" +
               "Used: ${usedMemory/1024/1024}MB\n" +
               "Free: ${freeMemory/1024/1024}MB\n" +
               "Max: ${maxMemory/1024/1024}MB\n" +
               "Usage: ${(100 * usedMemory) / maxMemory}%"
    }
    
    /**
     * Check if there's sufficient memory for playback
     * @return true if sufficient memory available or checks are disabled
     */
    fun hasSufficientMemoryForPlayback(): Boolean {
        // Skip the check entirely when memory checks are disabled
        if (!mMemoryChecksEnabled) {
            Log.d(TAG, "IPTV stream detected - memory checks disabled, allowing playback")
            return true
        }
        
        val runtime = Runtime.getRuntime()
        // Free space counts the heap's room to grow up to maxMemory as well as its free part.
        val freeMemory = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory())
        val maxMemory = runtime.maxMemory()
        
        // Int bytes: 10485760 and 52428800.
        val minimumFreeMemory = 10 * 1024 * 1024 // 10MB minimum
        val preferredFreeMemory = 50 * 1024 * 1024 // 50MB preferred
        
        val hasSufficientMemory = freeMemory > minimumFreeMemory
        val hasPreferredMemory = freeMemory > preferredFreeMemory
        
        Log.d(TAG, "Memory check for playback: ${freeMemory/1024/1024}MB free, " +
              "minimum: ${minimumFreeMemory/1024/1024}MB, preferred: ${preferredFreeMemory/1024/1024}MB")
        
        // Between the two thresholds playback is still allowed and only a warning is logged.
        if (hasSufficientMemory && !hasPreferredMemory) {
            Log.w(TAG, "Low memory warning: ${freeMemory/1024/1024}MB free (below preferred ${preferredFreeMemory/1024/1024}MB)")
        }
        
        // Below the minimum, a single cleanup is tried and free memory is read again.
        if (!hasSufficientMemory) {
            Log.w(TAG, "Very low memory detected, attempting cleanup")
            cleanupMemory()
            
            val freeAfterCleanup = maxMemory - (runtime.totalMemory() - runtime.freeMemory())
            val sufficientAfterCleanup = freeAfterCleanup > minimumFreeMemory
            
            Log.d(TAG, "After cleanup: ${freeAfterCleanup/1024/1024}MB free")
            
            if (sufficientAfterCleanup) {
                Log.d(TAG, "Memory cleanup successful, allowing playback")
                return true
            }
        }
        
        // This point is reached only when the minimum was met, giving true, or when cleanup did
        // not recover it, giving false.
        return hasSufficientMemory
    }
    
    /**
     * Enable or disable memory checks
     * @param enabled true to enable memory checks, false to disable
     */
    fun setMemoryChecksEnabled(enabled: Boolean) {
        mMemoryChecksEnabled = enabled
        Log.d(TAG, "Memory checks ${if (enabled) "enabled" else "disabled"}")
    }
    
    /**
     * Check if memory checks are currently enabled
     * @return true if memory checks are enabled
     */
    fun isMemoryChecksEnabled(): Boolean {
        return mMemoryChecksEnabled
    }
    
    /**
     * Perform buffer pool cleanup specifically for IPTV streams
     */
    fun cleanupBufferPool() {
        Log.d(TAG, "Performing buffer pool cleanup")
        System.gc()
        System.runFinalization()
        System.gc()
        System.runFinalization()
        cleanupMemory()
        Log.d(TAG, "Buffer pool cleanup completed")
    }
}
