/*
 * Suspending pass-through returning the list from channelDao.getAllChannelsList unchanged.
 */
package com.example.mytvapplication

suspend fun fetchChannelsWithLoggingCachedChannels(channelDao: ChannelDao): List<Channel> = channelDao.getAllChannelsList()
