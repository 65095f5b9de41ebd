/*
 * Suspending pass-through returning channelDao's last update time; a null result passes through.
 */
package com.example.mytvapplication

suspend fun fetchChannelsWithLoggingLastUpdate(channelDao: ChannelDao): Long? = channelDao.getLastUpdateTime()
