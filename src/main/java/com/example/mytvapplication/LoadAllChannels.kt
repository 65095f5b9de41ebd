package com.example.mytvapplication

// Loads all channels from the DAO.
suspend fun loadAllChannels(channelDao: ChannelDao): List<Channel> {
    // Returns the DAO's list as is, with no filtering or reordering.
    return channelDao.getAllChannelsList()
}
