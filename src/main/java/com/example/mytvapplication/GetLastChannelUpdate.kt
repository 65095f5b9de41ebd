/*
 * Returns the DAO's last channel update time, or null when the DAO has none.
 */
package com.example.mytvapplication

suspend fun getLastChannelUpdate(channelDao: ChannelDao): Long? = channelDao.getLastUpdateTime()
