package com.example.mytvapplication

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * This file is used by Room to convert complex data types (like lists) to a format that can be stored in the database.
 */

class Converters {
    @TypeConverter
    fun fromIntList(value: List<Int>?): String {
        return Gson().toJson(value)
    }

    @TypeConverter
    fun toIntList(value: String?): List<Int> {
        // Null or empty column text reads back as an empty list, never null.
        return if (value.isNullOrEmpty()) emptyList() else {
            // The TypeToken keeps the List<Int> element type, which erasure would otherwise lose
            // to Gson.
            val type = object : TypeToken<List<Int>>() {}.type
            Gson().fromJson(value, type) ?: emptyList()
        }
    }

    @TypeConverter
    fun fromStringList(value: List<String>?): String = Gson().toJson(value)

    @TypeConverter
    fun toStringList(value: String?): List<String> = if (value.isNullOrEmpty()) emptyList() else {
        val type = object : TypeToken<List<String>>() {}.type
        Gson().fromJson(value, type) ?: emptyList()
    }
}
