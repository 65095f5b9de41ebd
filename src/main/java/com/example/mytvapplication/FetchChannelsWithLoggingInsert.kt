/*
 * Inserts the whole freshChannels list in a single channelDao.insertChannels call, without
 * batching.
 */
package com.example.mytvapplication

suspend fun fetchChannelsWithLoggingInsert(channelDao: ChannelDao, freshChannels: List<Channel>) =
    channelDao.insertChannels(freshChannels)
