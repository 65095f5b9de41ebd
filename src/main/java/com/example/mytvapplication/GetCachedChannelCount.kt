/*
 * Reads how many channels the channel DAO reports as stored.
 */
package com.example.mytvapplication

suspend fun getCachedChannelCount(channelDao: ChannelDao): Int = channelDao.getChannelCount()
