/*
 * Suspending pass-through that returns the list from channelDao.getAllChannelsList unchanged.
 */
package com.example.mytvapplication

suspend fun fetchChannelsCachedChannels(channelDao: ChannelDao): List<Channel> = channelDao.getAllChannelsList()
