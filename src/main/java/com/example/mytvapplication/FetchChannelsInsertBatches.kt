/*
 * Inserts already-split channel batches through channelDao one at a time in list order, each
 * insert awaited before the next; an empty list inserts and logs nothing.
 */
package com.example.mytvapplication

import android.util.Log

suspend fun fetchChannelsInsertBatches(batches: List<List<Channel>>, channelDao: ChannelDao) =
    batches.forEachIndexed { index, batch ->
        Log.d("ChannelList", "Inserting batch ${index + 1}/${batches.size} (${batch.size} channels)")
        channelDao.insertChannels(batch)
    }
