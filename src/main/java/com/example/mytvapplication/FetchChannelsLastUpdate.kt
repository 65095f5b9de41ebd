/*
 * Suspending pass-through returning channelDao's last update time, which may be null.
 */
package com.example.mytvapplication

suspend fun fetchChannelsLastUpdate(channelDao: ChannelDao): Long? = channelDao.getLastUpdateTime()
