/*
 * Fetches channels through ChannelList and passes each log message to the activity's log.
 */
package com.example.mytvapplication

suspend fun loadChannelsIfNeeded(activity: ChannelLoadingActivity): List<Channel> {
    return ChannelList.fetchChannelsWithLogging(activity) { message ->
        activity.addLog(message)
    }
}
