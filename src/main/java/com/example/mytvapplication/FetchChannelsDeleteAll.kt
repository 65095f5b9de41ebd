/*
 * Suspending pass-through to channelDao.deleteAllChannels; the inferred return type follows that
 * call's result.
 */
package com.example.mytvapplication

suspend fun fetchChannelsDeleteAll(channelDao: ChannelDao) = channelDao.deleteAllChannels()
