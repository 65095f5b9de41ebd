/*
 * Suspending pass-through returning the count from channelDao.getChannelCount.
 */
package com.example.mytvapplication

suspend fun fetchChannelsWithLoggingCachedCount(channelDao: ChannelDao): Int = channelDao.getChannelCount()
