/*
 * Suspending pass-through returning the count that channelDao.getChannelCount reports.
 */
package com.example.mytvapplication

suspend fun fetchChannelsCachedCount(channelDao: ChannelDao): Int = channelDao.getChannelCount()
