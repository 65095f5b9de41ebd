/*
 * Delegates channel loading to loadChannelsIfNeeded, forwarding the freshness flag, activity,
 * count and DAO in the same order.
 */
package com.example.mytvapplication

suspend fun fetchChannels(
    channelsAreFresh: Boolean,
    activity: ChannelLoadingActivity,
    channelCount: Int,
    channelDao: ChannelDao
): List<Channel> {
    return loadChannelsIfNeeded(channelsAreFresh, activity, channelCount, channelDao)
}
