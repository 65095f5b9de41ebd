/*
 * Reports whether the channel table holds at least one row.
 */
package com.example.mytvapplication

suspend fun stillHaveChannels(channelDao: ChannelDao): Boolean {
    return channelDao.getChannelCount() > 0
}
