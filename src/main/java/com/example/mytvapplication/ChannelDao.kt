/*
 * Declares the Room queries over the channels table: a bulk insert, full and filtered reads,
 * favorite toggling and upkeep queries. Reads returning Flow are not suspend and re-emit whenever
 * the table changes, while the suspend variants return a single snapshot. Name and group searches
 * match substrings by wrapping the argument in LIKE wildcards.
 */
package com.example.mytvapplication

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ChannelDao {
    /**
     * With REPLACE, a row whose channel_id already exists is deleted and reinserted, so every
     * column, is_favorite included, takes the incoming values.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertChannels(channels: List<Channel>)

    /**
     * Returns null on an empty table, because MAX over no rows yields NULL.
     */
    @Query("SELECT MAX(last_updated) FROM channels")
    suspend fun getLastUpdateTime(): Long?

    @Query("DELETE FROM channels")
    suspend fun deleteAllChannels()

    @Query("SELECT * FROM channels")
    fun getAllChannels(): Flow<List<Channel>>

    /**
     * Unlike getAllChannels, rows come back sorted by order_index.
     */
    @Query("SELECT * FROM channels ORDER BY order_index")
    suspend fun getAllChannelsList(): List<Channel>

    @Query("SELECT DISTINCT group_title FROM channels WHERE group_title IS NOT NULL ORDER BY group_title")
    suspend fun getAllGroups(): List<String>

    @Query("SELECT COUNT(*) FROM channels")
    suspend fun getChannelCount(): Int

    /**
     * The argument becomes %query%, so 'news' matches 'CNN News HD', since SQLite LIKE ignores
     * ASCII case by default; with no ORDER BY, which rows fill the limit is not fixed.
     */
    @Query("SELECT * FROM channels WHERE name LIKE '%' || :query || '%' LIMIT :limit")
    suspend fun searchChannelsByName(query: String, limit: Int): List<Channel>

    /**
     * Matches group_title as a substring, whereas searchChannelsByNameAndGroup and
     * getChannelsByGroup require the exact group.
     */
    @Query("SELECT * FROM channels WHERE group_title LIKE '%' || :group || '%' LIMIT :limit")
    suspend fun searchChannelsByGroup(group: String, limit: Int): List<Channel>

    @Query("SELECT * FROM channels WHERE is_favorite = 1 ORDER BY name")
    fun getFavoriteChannels(): Flow<List<Channel>>

    @Query("SELECT * FROM channels WHERE is_favorite = 1 ORDER BY name")
    suspend fun getFavoriteChannelsList(): List<Channel>

    /**
     * Changes only is_favorite on the matching row; an unknown id updates nothing.
     */
    @Query("UPDATE channels SET is_favorite = :isFavorite WHERE channel_id = :channelId")
    suspend fun setFavorite(channelId: Long, isFavorite: Boolean)


    // Limited Search Methods
    @Query("SELECT * FROM channels WHERE name LIKE '%' || :query || '%' LIMIT :limit")
    suspend fun searchChannelsLimited(query: String, limit: Int): List<Channel>

    @Query("SELECT * FROM channels WHERE name LIKE '%' || :query || '%' AND group_title = :group LIMIT :limit")
    suspend fun searchChannelsByNameAndGroup(query: String, group: String, limit: Int): List<Channel>

    @Query("SELECT * FROM channels WHERE group_title = :groupName ORDER BY name")
    suspend fun getChannelsByGroup(groupName: String): List<Channel>

    /**
     * Rows with a NULL group_title sort first in SQLite, then the rest by group and name.
     */
    @Query("SELECT * FROM channels WHERE name LIKE '%' || :query || '%' ORDER BY group_title, name")
    suspend fun searchChannels(query: String): List<Channel>
}
