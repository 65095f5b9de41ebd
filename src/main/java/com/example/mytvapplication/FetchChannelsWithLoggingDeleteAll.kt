/*
 * Suspending pass-through to channelDao.deleteAllChannels, returning whatever that call returns.
 */
package com.example.mytvapplication

suspend fun fetchChannelsWithLoggingDeleteAll(channelDao: ChannelDao) = channelDao.deleteAllChannels()
