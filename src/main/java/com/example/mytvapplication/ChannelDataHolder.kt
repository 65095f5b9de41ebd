/*
 * Holds one in-memory channel list in a process-wide singleton that screens can share; setChannels
 * swaps in the given list reference whole.
 */
package com.example.mytvapplication

import android.util.Log

object ChannelDataHolder {
    /**
     * Starts empty, so getChannels before any setChannels returns an empty list.
     */
    private var allChannels: List<Channel> = emptyList()

    fun setChannels(channels: List<Channel>) {
        allChannels = channels
        Log.d("ChannelDataHolder", "Set ${channels.size} channels")
        // Logs up to five sample channels.
        channels.take(5).forEach { channel ->
            Log.d("ChannelDataHolder", "Sample: '${channel.name}' (group: '${channel.group}')")
        }
    }

    fun getChannels(): List<Channel> {
        Log.d("ChannelDataHolder", "Retrieved ${allChannels.size} channels")
        return allChannels
    }

    fun clearChannels() {
        Log.d("ChannelDataHolder", "Clearing channels")
        allChannels = emptyList()
    }
}
