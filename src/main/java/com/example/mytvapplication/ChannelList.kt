/*
 * Loads the IPTV channel list from the source chosen in the iptv_prefs preferences: either an M3U
 * playlist or an Xtream-style player_api.php JSON endpoint. The app database's channel table
 * serves as a cache, reused while the last update time it reports is under 24 hours old.
 * fetchChannels and fetchChannelsWithLogging check that cache first, then go through
 * fetchFromServer (or its logging twin) to the M3U or Xtream parser, and store only non-empty
 * results. refreshChannels skips the cache check and replaces the stored rows. The Xtream path
 * must load live categories into the shared categoryMap before parsing streams, because
 * parseChannelArray resolves each channel's group name and icon from that map. fetchSeries and
 * fetchMovies read the same preferences, serve only the xtream type, and return their lists
 * without storing them.
 */
package com.example.mytvapplication

import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.BufferedReader
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * The only state kept between calls is categoryMap. Whichever Xtream fetch last called
 * fetchCategories decides which categories later stream parsing sees.
 */
object ChannelList {
    /**
     * Replaced wholesale by each live Xtream fetch and read by parseChannelArray. Ids missing from
     * it make a channel's group fall back to the raw category id with a null icon. M3U fetches and
     * fetchVodCategories leave it unchanged.
     */
    var categoryMap = mapOf<String, Pair<String, String>>() // categoryId -> (name, icon)
    private const val TAG = "ChannelList"
    /**
     * Equals 86,400,000 ms and is compared against now minus the DAO's last update time. A cache
     * updated 3 hours ago (10,800,000 ms) is still used.
     */
    internal const val CACHE_DURATION_MS = 24 * 60 * 60 * 1000 // 24 hours

    /**
     * Returns cached channels when the table is non-empty and fresh; otherwise it fetches from the
     * configured server and stores non-empty results. Database calls block through runBlocking and
     * the network request runs synchronously on the calling thread, so this method belongs off the
     * main thread.
     */
    fun fetchChannels(context: Context): List<Channel> {
        Log.d(TAG, "=== STARTING CHANNEL FETCH ===")
        val database = AppDatabase.getDatabase(context)
        val channelDao = database.channelDao()

        // Check if we have cached channels and they're still valid
        val cachedCount = runBlocking { channelDao.getChannelCount() }
        val lastUpdate = runBlocking { channelDao.getLastUpdateTime() }
        val now = System.currentTimeMillis()
        // With no recorded update, the age becomes Long.MAX_VALUE, which always fails the
        // freshness check below and forces a server fetch.
        val cacheAge = if (lastUpdate != null) now - lastUpdate else Long.MAX_VALUE

        // Divides milliseconds by 3,600,000 to report hours; for example, 5,400,000 ms prints as
        // "1.5 hours ago".
        Log.d(TAG, "Cache status: $cachedCount channels, last update: ${if (lastUpdate != null) "%.1f hours ago".format(cacheAge / 3600000.0) else "never"}")

        // Both conditions must hold. A fresh timestamp with zero rows goes to the server, and so
        // do rows older than 24 hours.
        if (cachedCount > 0 && cacheAge < CACHE_DURATION_MS) {
            // Use cached data
            Log.d(TAG, "Using cached data ($cachedCount channels)")
            try {
                val cachedChannels = runBlocking { channelDao.getAllChannelsList() }
                Log.d(TAG, "Successfully loaded ${cachedChannels.size} channels from cache")
                return cachedChannels
            } catch (e: Exception) {
                // A failed read wipes the table before falling through. If the server then also
                // returns nothing, the next call sees zero rows and fetches again instead of
                // retrying the unreadable rows.
                Log.e(TAG, "Error reading from cache, will fetch from server", e)
                // Clear potentially corrupted cache
                runBlocking { channelDao.deleteAllChannels() }
                // Fall through to server fetch
            }
        }
        // Reached when the cache is empty, expired or unreadable.
        Log.d(TAG, "Cache not available or expired, fetching from server...")

        // Need to fetch from server
        val serverChannels = fetchFromServer(context)

        // Only non-empty results are saved to the database
        if (serverChannels.isNotEmpty()) {
            // An empty result skips this block entirely, so a failed fetch never overwrites or
            // adds to stored rows.
            Log.d(TAG, "Successfully fetched ${serverChannels.size} channels from server, saving to database...")
            try {
                // Insert in chunks
                val chunkSize = 1000
                // Splits the list into chunks of at most 1000; for example, 2,500 channels become
                // chunks of 1000, 1000 and 500, all handed to fetchChannelsInsertBatches in one
                // call.
                val channelChunks = serverChannels.chunked(chunkSize)
                runBlocking { fetchChannelsInsertBatches(channelChunks, channelDao) }
                Log.d(TAG, "Successfully saved ${serverChannels.size} channels to database")
            } catch (e: Exception) {
                // A storage failure is only logged. The caller still receives the fetched
                // channels, even though they may not be cached.
                Log.e(TAG, "Error saving channels to database", e)
                // Return the channels without caching
            }
        } else {
            // Any old rows are left untouched, and the caller receives this empty list rather than
            // those rows.
            Log.w(TAG, "No channels fetched from server")
        }

        Log.d(TAG, "=== CHANNEL FETCH COMPLETED ===")
        return serverChannels
    }

    /**
     * The stored type selects the source: "m3u" reads only m3u_url, "xtream" reads host, username
     * and password, and a null or any other type yields an empty list without any network call.
     */
    private fun fetchFromServer(context: Context): List<Channel> {
        Log.d(TAG, "=== FETCHING FROM SERVER ===")
        // Load IPTV settings from SharedPreferences
        val prefs = context.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)
        val type = prefs.getString("type", null)
        Log.d(TAG, "$type")
        val serverChannels = when (type) {
            "m3u" -> {
                val m3uUrl = prefs.getString("m3u_url", null)
                Log.d(TAG, "Fetching M3U from: $m3uUrl")
                fetchChannelsFromM3U(m3uUrl)
            }
            "xtream" -> {
                val host = prefs.getString("host", null)
                val username = prefs.getString("username", null)
                val password = prefs.getString("password", null)
                Log.d(TAG, "Fetching Xtream from: $host, user: $username")
                fetchChannelsFromXtream(host, username, password)
            }
            else -> {
                Log.w(TAG, "Unknown IPTV type: $type")
                emptyList()
            }
        }

        Log.d(TAG, "Server fetch completed: ${serverChannels.size} channels")
        return serverChannels
    }

    /**
     * Makes two requests in order: live categories into categoryMap, then live streams parsed into
     * channels whose URLs come from streamUrlFormat. A missing or blank credential returns an
     * empty list before either request.
     */
    private fun fetchChannelsFromXtream(host: String?, username: String?, password: String?): List<Channel> {
        Log.d(TAG, "=== XTREAM FETCH START ===")
        if (host.isNullOrBlank() || username.isNullOrBlank() || password.isNullOrBlank()) {
            // Only whether the password is blank is logged, never its value.
            Log.e(TAG, "Missing credentials: host=$host, username=$username, password=${if (password.isNullOrBlank()) "BLANK" else "SET"}")
            return emptyList()
        }

        // Trailing slashes are stripped so that appending "/player_api.php" produces a single
        // slash; "host/" and "host//" both become "host".
        val baseUrl = host.trimEnd('/')
        // The username and password are URI-encoded here so that characters such as & or = inside
        // them cannot split the query parameters.
        val apiUrl = "$baseUrl/player_api.php?username=${Uri.encode(username)}&password=${Uri.encode(password)}&action=get_live_streams"
        val categoryUrl = "$baseUrl/player_api.php?username=${Uri.encode(username)}&password=${Uri.encode(password)}&action=get_live_categories"
        // Path segments use the raw username and password, and %d later receives the stream id.
        // With base B, user U, password P and id 42, this yields B:8080/live/U/P/42.ts.
        val streamUrlFormat = baseUrl+":8080/live/$username/$password/%d.ts"

        // apiUrl contains the encoded password, so the encoded form is what gets masked.
        // streamUrlFormat contains the raw password, hence the raw replace two lines below.
        Log.d(TAG, "API URL: ${apiUrl.replace(Uri.encode(password), "****")}")
        Log.d(TAG, "Category URL: ${categoryUrl.replace(Uri.encode(password), "****")}")
        Log.d(TAG, "Stream URL format: ${streamUrlFormat.replace(password, "****")}")

        Log.d(TAG, "Fetching categories first...")
        // Must run before parseJson, since parseChannelArray names each group from categoryMap. A
        // failed category request leaves the map empty or partial, and affected channels keep
        // their category ids as group names.
        categoryMap = fetchCategories(categoryUrl)
        Log.d(TAG, "Categories fetched: ${categoryMap.size} categories")

        return try {
            Log.d(TAG, "Creating OkHttp client...")
            // Connect and read each allow 60 seconds for the stream list, longer than the 15
            // seconds fetchCategories allows.
            val client = OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build()

            Log.d(TAG, "Building request...")
            // The Host header repeats baseUrl without its scheme, including any port written in
            // the host setting.
            val request = Request.Builder()
                .url(apiUrl)
                .addHeader("Host", baseUrl.removePrefix("http://").removePrefix("https://"))
                .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
                .addHeader("Accept", "*/*")
                .build()

            Log.d(TAG, "Executing request...")
            // use closes the response on every exit, including the early returns inside the block,
            // which leave the whole function with an empty list.
            client.newCall(request).execute().use { response ->
                Log.d(TAG, "Response received: ${response.code} ${response.message}")
                if (!response.isSuccessful) {
                    Log.e(TAG, "HTTP request failed: ${response.code} - ${response.message}")
                    return emptyList()
                }
                Log.d(TAG, "Reading response body...")
                // string() reads the entire body into memory; a null body gives an empty list.
                val body = response.body?.string() ?: return emptyList()
                Log.d(TAG, "Response body length: ${body.length} characters")

                // Validate that the response looks like JSON before caching
                val trimmedBody = body.trim()
                // Only a body whose first non-space character is { or [ passes. An HTML error page
                // or a blank body returns an empty list, which fetchChannels then declines to
                // store.
                if (trimmedBody.isEmpty() || (!trimmedBody.startsWith("{") && !trimmedBody.startsWith("["))) {
                    Log.e(TAG, "Server returned non-JSON response, not caching. First 200 chars: ${body.take(200)}")
                    return emptyList()
                }

                Log.d(TAG, "Response looks like valid JSON, parsing...")
                Log.d(TAG, "API response preview: ${body.take(500)}") // Log first 500 chars

                // Returns whatever parseJson produced, which may be partial if an element midway
                // failed to parse.
                val channels = parseJson(body, streamUrlFormat)
                if (channels.isEmpty()) {
                    Log.e(TAG, "Parsed 0 channels, not caching.")
                } else {
                    Log.d(TAG, "Successfully parsed ${channels.size} channels")
                }

                // As the last expression of the use block, this list becomes the value of the try
                // and therefore the function's result.
                channels
            }
        } catch (e: Exception) {
            // Timeouts, unreachable hosts and malformed URLs end here with an empty list, while
            // categoryMap keeps whatever fetchCategories set.
            Log.e(TAG, "Error fetching from ${apiUrl.replace(Uri.encode(password), "****")}", e)
            e.printStackTrace()
            emptyList()
        }
    }

    /**
     * Expects a top-level JSON array of objects with category_id, category_name and category_icon,
     * keyed by id; a later duplicate id overwrites an earlier one. A non-success status, a null
     * body, or any network or parse error returns whatever was collected so far, which may be
     * empty or partial.
     */
    private fun fetchCategories(categoryUrl: String): Map<String, Pair<String, String>> {
        val categories = mutableMapOf<String, Pair<String, String>>()
        return try {
            val client = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build()

            val request = Request.Builder()
                .url(categoryUrl)
                .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
                .build()

            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return categories
                val body = response.body?.string() ?: return categories
                // A body that is a JSON object rather than an array throws here and is caught
                // below.
                val json = JSONArray(body)
                for (i in 0 until json.length()) {
                    val item = json.getJSONObject(i)
                    val catId = item.optString("category_id")
                    val catName = item.optString("category_name")
                    // Passing null as the fallback keeps an absent icon null.
                    val catIcon = item.optString("category_icon", null)
                    categories[catId] = Pair(catName, catIcon)
                }
            }
            categories
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching categories", e)
            categories
        }
    }

    /**
     * Accepts a top-level array; an object wrapping the array under the first present key among
     * results, live, channels and data; or a single object with stream_id. Any other object yields
     * no channels. Errors are logged, and entries parseChannelArray had already appended are still
     * returned.
     */
    private fun parseJson(json: String, streamUrlFormat: String): List<Channel> {
        val channels = mutableListOf<Channel>()
        try {
            // If it's an object, check if it has a known nested key
            if (!json.trim().startsWith("[")) {
                val obj = JSONObject(json)
                val maybeArray = listOf("results", "live", "channels", "data")
                    .firstOrNull { obj.has(it) }
                if (maybeArray != null) {
                    parseChannelArray(obj.getJSONArray(maybeArray), channels, streamUrlFormat)
                } else if (obj.has("stream_id")) {
                    // single object
                    val arr = JSONArray().put(obj)
                    // Wrapping the lone object in a one-element array lets the array parser handle
                    // a single stream.
                    parseChannelArray(arr, channels, streamUrlFormat)
                }
            } else {
                // normal case: array directly
                parseChannelArray(JSONArray(json), channels, streamUrlFormat)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing JSON", e)
        }
        Log.d(TAG, "Parsed ${channels.size} channels from JSON")
        return channels
    }
    /**
     * Appends to the caller's list instead of returning one, so entries added before an exception
     * survive in parseJson's result.
     */
    private fun parseChannelArray(arr: JSONArray, channels: MutableList<Channel>, streamUrlFormat: String) {
        for (i in 0 until arr.length()) {
            val obj = arr.getJSONObject(i)
            // optLong yields 0 when stream_id is absent, so such entries get id 0 and a URL ending
            // in /0.ts.
            val streamId = obj.optLong("stream_id")
            val name = obj.optString("name")
            val icon = obj.optString("stream_icon")
            val categoryId = obj.optString("category_id")
            // An unknown category id becomes its own group name with a null icon; for example, id
            // 7 absent from categoryMap gives group "7".
            val (categoryName, categoryIcon) = categoryMap[categoryId] ?: Pair(categoryId, null)
            // Fills the %d in streamUrlFormat; streamId 42 gives a URL ending in /42.ts.
            val url = String.format(streamUrlFormat, streamId)

            // orderIndex is read before the add, so the first channel gets 0, the second 1, and so
            // on. Each channel also stamps its own current time as lastUpdated.
            channels.add(
                Channel(
                    id = streamId,
                    name = name,
                    streamUrl = url,
                    logoUrl = icon,
                    group = categoryName,
                    groupIcon = categoryIcon,
                    lastUpdated = System.currentTimeMillis(),
                    orderIndex = channels.size
                )
            )
        }
    }


    /**
     * Builds the get_vod_categories URL and returns the map directly instead of storing it in
     * categoryMap. Failures behave as in fetchCategories, giving an empty or partial map.
     */
    fun fetchVodCategories(host: String, username: String, password: String): Map<String, Pair<String, String>> {
        val categoryUrl = "${host.trimEnd('/')}/player_api.php?username=${Uri.encode(username)}&password=${Uri.encode(password)}&action=get_vod_categories"
        return fetchCategories(categoryUrl)
    }

    /**
     * Runs on Dispatchers.IO, so callers can suspend from any thread. Only the xtream type is
     * served. Missing credentials, a non-success status, a non-array body or any exception all
     * yield an empty list, and results are not cached.
     */
    suspend fun fetchSeries(context: Context): List<Series> = withContext(Dispatchers.IO) {
        val prefs = context.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)
        val type = prefs.getString("type", null)

        when (type) {
            "xtream" -> {
                val host = prefs.getString("host", null)
                val username = prefs.getString("username", null)
                val password = prefs.getString("password", null)

                if (host.isNullOrBlank() || username.isNullOrBlank() || password.isNullOrBlank()) {
                    Log.e(TAG, "Missing credentials for series fetch")
                    // return@withContext leaves the whole IO block with this value, which becomes
                    // the function's result.
                    return@withContext emptyList()
                }

                val baseUrl = host.trimEnd('/')
                val url = "$baseUrl/player_api.php?username=${Uri.encode(username)}&password=${Uri.encode(password)}&action=get_series"

                try {
                    val client = OkHttpClient.Builder()
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build()

                    val request = Request.Builder()
                        .url(url)
                        .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
                        .build()

                    client.newCall(request).execute().use { response ->
                        if (!response.isSuccessful) {
                            Log.e(TAG, "Series API request failed: ${response.code}")
                            return@withContext emptyList()
                        }

                        val body = response.body?.string() ?: return@withContext emptyList()
                        // The series endpoint must return a top-level array; an object throws and
                        // is caught below.
                        val json = JSONArray(body)
                        val series = mutableListOf<Series>()

                        for (i in 0 until json.length()) {
                            val obj = json.getJSONObject(i)
                            // cover prefers poster and falls back to cover when poster is absent
                            // or blank. backdrop_path and category_ids become lists only when
                            // present as arrays; otherwise they are null.
                            series.add(
                                Series(
                                    series_id = obj.optLong("series_id"),
                                    num = obj.optInt("num"),
                                    name = obj.optString("name"),
                                    cover = if (obj.optString("poster").isNullOrBlank()) obj.optString("cover") else obj.optString("poster"),
                                    plot = obj.optString("plot"),
                                    cast = obj.optString("cast"),
                                    director = obj.optString("director"),
                                    genre = obj.optString("genre"),
                                    releaseDate = obj.optString("releaseDate"),
                                    release_date = obj.optString("release_date"),
                                    last_modified = obj.optString("last_modified"),
                                    rating = obj.optString("rating"),
                                    rating_5based = obj.optString("rating_5based"),
                                    backdrop_path = obj.optJSONArray("backdrop_path")?.let { a -> List(a.length()) { a.getString(it) } },
                                    youtube_trailer = obj.optString("youtube_trailer"),
                                    tmdb = obj.optString("tmdb"),
                                    episode_run_time = obj.optString("episode_run_time"),
                                    category_id = obj.optString("category_id"),
                                    category_ids = obj.optJSONArray("category_ids")?.let { a -> List(a.length()) { a.getInt(it) } }
                                )
                            )
                        }
                        series
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error fetching series", e)
                    emptyList()
                }
            }
            else -> {
                Log.w(TAG, "Series only supported for xtream type")
                emptyList()
            }
        }
    }

    /**
     * Follows the same flow as fetchSeries against get_vod_streams, mapping each array element to
     * a Movie. It returns an empty list for non-xtream types, missing credentials, a non-success
     * status or any exception.
     */
    suspend fun fetchMovies(context: Context): List<Movie> = withContext(Dispatchers.IO) {
        val prefs = context.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)
        val type = prefs.getString("type", null)

        when (type) {
            "xtream" -> {
                val host = prefs.getString("host", null)
                val username = prefs.getString("username", null)
                val password = prefs.getString("password", null)

                if (host.isNullOrBlank() || username.isNullOrBlank() || password.isNullOrBlank()) {
                    Log.e(TAG, "Missing credentials for movies fetch")
                    return@withContext emptyList()
                }

                val baseUrl = host.trimEnd('/')
                val url = "$baseUrl/player_api.php?username=${Uri.encode(username)}&password=${Uri.encode(password)}&action=get_vod_streams"

                try {
                    val client = OkHttpClient.Builder()
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build()

                    val request = Request.Builder()
                        .url(url)
                        .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
                        .build()

                    client.newCall(request).execute().use { response ->
                        if (!response.isSuccessful) {
                            Log.e(TAG, "VOD API request failed: ${response.code}")
                            return@withContext emptyList()
                        }

                        val body = response.body?.string() ?: return@withContext emptyList()
                        // A non-array body throws here and ends in the catch with an empty list.
                        val json = JSONArray(body)
                        val movies = mutableListOf<Movie>()

                        for (i in 0 until json.length()) {
                            val obj = json.getJSONObject(i)
                            // Numeric fields such as stream_id, num and is_adult default to 0 when
                            // absent. category_ids is null unless present as an array.
                            movies.add(
                                Movie(
                                    stream_id = obj.optLong("stream_id"),
                                    num = obj.optInt("num"),
                                    name = obj.optString("name"),
                                    stream_type = obj.optString("stream_type"),
                                    stream_icon = obj.optString("stream_icon"),
                                    rating = obj.optString("rating"),
                                    rating_5based = obj.optString("rating_5based"),
                                    tmdb = obj.optString("tmdb"),
                                    trailer = obj.optString("trailer"),
                                    added = obj.optString("added"),
                                    is_adult = obj.optInt("is_adult"),
                                    category_id = obj.optString("category_id"),
                                    category_ids = obj.optJSONArray("category_ids")?.let { a -> List(a.length()) { a.getInt(it) } },
                                    container_extension = obj.optString("container_extension"),
                                    custom_sid = obj.optString("custom_sid"),
                                    direct_source = obj.optString("direct_source"),
                                    plot = obj.optString("plot")
                                )
                            )
                        }
                        movies
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error fetching movies", e)
                    emptyList()
                }
            }
            else -> {
                Log.w(TAG, "Movies only supported for xtream type")
                emptyList()
            }
        }
    }

    /**
     * Streams the playlist line by line instead of loading it whole, pairing each #EXTINF metadata
     * line with the next non-comment line as the stream URL, and stops at 10,000 channels. A
     * non-success status or null body returns an empty list. Errors after parsing has begun keep
     * the channels collected so far.
     */
    private fun fetchChannelsFromM3U(m3uUrl: String?): List<Channel> {
        Log.d(TAG, "=== M3U FETCH START ===")
        if (m3uUrl.isNullOrBlank()) {
            Log.e(TAG, "M3U URL is null or blank")
            return emptyList()
        }

        Log.d(TAG, "Fetching M3U from: $m3uUrl")

        val channels = mutableListOf<Channel>()

        try {
            Log.d(TAG, "Creating OkHttp client for M3U...")
            // Connecting allows 30 seconds, and each read on the body allows 60, which bounds
            // stalls during the line-by-line read rather than the total download time.
            val client = OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build()

            Log.d(TAG, "Building M3U request...")
            val request = Request.Builder()
                .url(m3uUrl)
                .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
                .addHeader("Accept", "*/*")
                .build()

            Log.d(TAG, "Executing M3U request...")
            client.newCall(request).execute().use { response ->
                Log.d(TAG, "M3U response received: ${response.code} ${response.message}")
                if (!response.isSuccessful) {
                    Log.e(TAG, "M3U HTTP request failed: ${response.code} - ${response.message}")
                    return emptyList()
                }

                Log.d(TAG, "Starting streaming M3U parsing...")
                // charStream decodes the bytes into characters. It is wrapped in an 8192-character
                // BufferedReader unless it already is one, because readLine needs a
                // BufferedReader.
                val body = response.body?.charStream() ?: return emptyList()
                val reader = body as? BufferedReader ?: BufferedReader(body, 8192)

                // Metadata from the most recent #EXTINF is held here until its URL line arrives.
                var currentName: String? = null
                var currentIcon: String? = null
                var currentGroup: String? = null
                // Ids are positional, counting URL lines from 0, so the same stream can get a
                // different id if the playlist order changes.
                var streamId = 0L
                var lineCount = 0

                try {
                    reader.use { r ->
                        while (true) {
                            val line = r.readLine() ?: break
                            // lineCount includes comment and blank lines; a progress message is
                            // logged every 1000 lines.
                            lineCount++
                            if (lineCount % 1000 == 0) {
                                Log.d(TAG, "Processed $lineCount lines, found ${channels.size} channels so far...")
                            }

                            // Stop once the channel limit is reached
                            if (channels.size >= 10000) {
                                // The cap is checked before each line is handled, so parsing ends
                                // with exactly 10,000 channels and the rest of the body is left
                                // unread.
                                Log.w(TAG, "Reached maximum channel limit (10000), stopping parsing")
                                break
                            }

                            when {
                                // Each attribute is searched separately, so attribute order does
                                // not matter and a missing attribute leaves its value null.
                                line.startsWith("#EXTINF") -> {
                                    // Parse the EXTINF line for metadata
                                    val nameMatch = Regex("tvg-name=\"([^\"]*)\"").find(line)
                                    // groupValues[1] is the text between the quotes; empty quotes
                                    // give an empty string, which the title fallback below then
                                    // replaces.
                                    currentName = nameMatch?.groupValues?.get(1)

                                    val iconMatch = Regex("tvg-logo=\"([^\"]*)\"").find(line)
                                    currentIcon = iconMatch?.groupValues?.get(1)

                                    val groupMatch = Regex("group-title=\"([^\"]*)\"").find(line)
                                    currentGroup = groupMatch?.groupValues?.get(1)

                                    // If no proper name found, take the text after the first comma
                                    val commaIndex = line.indexOf(',')
                                    // Example: for #EXTINF:-1 tvg-name=""
                                    // group-title="News",Channel One, the empty tvg-name is
                                    // replaced by "Channel One". When there is no comma, a missing
                                    // name stays null.
                                    if (commaIndex != -1 && currentName.isNullOrBlank()) {
                                        currentName = line.substring(commaIndex + 1).trim()
                                    }
                                }
                                // #EXTM3U headers and other directives fall here and do not clear
                                // pending metadata, so a directive between #EXTINF and its URL is
                                // harmless.
                                line.isBlank() || line.startsWith("#") -> {} // Skip blank lines and other comments
                                else -> {
                                    // This is the URL line
                                    val url = line.trim()

                                    // Any other non-blank line is taken as a URL, even without a
                                    // preceding #EXTINF, in which case name, logo and group are
                                    // null. Clearing the metadata afterwards stops one #EXTINF
                                    // from labelling several streams.
                                    channels.add(
                                        Channel(
                                            id = streamId++,
                                            name = currentName,
                                            streamUrl = url,
                                            logoUrl = currentIcon,
                                            group = currentGroup,
                                            groupIcon = null,
                                            lastUpdated = System.currentTimeMillis(),
                                            orderIndex = channels.size
                                        )
                                    )

                                    // Reset for next entry
                                    currentName = null
                                    currentIcon = null
                                    currentGroup = null
                                }
                            }
                        }
                    }
                } finally {
                    reader.close()
                }

                Log.d(TAG, "M3U parsing completed: processed $lineCount lines, found ${channels.size} channels")
            }
        } catch (e: Exception) {
            // Network or read failures mid-stream land here, and the channels appended before the
            // failure are still returned.
            Log.e(TAG, "Error fetching/parsing M3U from $m3uUrl", e)
            e.printStackTrace()
        }

        Log.d(TAG, "=== M3U FETCH COMPLETED: ${channels.size} channels ===")
        return channels
    }

    /**
     * Always goes to the server, ignoring cache age. Stored rows are deleted only when the fetch
     * returned something, so a failed fetch keeps the old cache. With an empty result, chunked
     * yields no chunks, and fetchChannelsInsertBatches receives an empty list.
     */
    suspend fun refreshChannels(context: Context): List<Channel> = withContext(Dispatchers.IO) {
        val database = AppDatabase.getDatabase(context)
        val channelDao = database.channelDao()

        // Force fetch from server
        val serverChannels = fetchFromServer(context)

        // Update database; a fetch that brought nothing keeps the stored channels
        try {
            // Deleting before inserting means the table holds exactly the new list once both steps
            // succeed.
            if (serverChannels.isNotEmpty()) channelDao.deleteAllChannels()
            // Insert in chunks
            val chunkSize = 1000
            val channelChunks = serverChannels.chunked(chunkSize)
            fetchChannelsInsertBatches(channelChunks, channelDao)
        } catch (e: Exception) {
            // Database errors are only logged, and the fetched list is returned regardless.
            Log.e(TAG, "Error refreshing channels in database", e)
            // Even if database fails, return the server channels
        }

        serverChannels
    }

    /**
     * Same decision flow as fetchChannels, except that messages go to logCallback instead of
     * Logcat and saving passes the whole list to fetchChannelsWithLoggingInsert rather than
     * 1000-item chunks.
     */
    fun fetchChannelsWithLogging(context: Context, logCallback: (String) -> Unit): List<Channel> {
        logCallback("=== STARTING CHANNEL FETCH ===")
        val database = AppDatabase.getDatabase(context)
        val channelDao = database.channelDao()

        // Check if we have cached channels and they're still valid
        val cachedCount = runBlocking { channelDao.getChannelCount() }
        val lastUpdate = runBlocking { channelDao.getLastUpdateTime() }
        val now = System.currentTimeMillis()
        val cacheAge = if (lastUpdate != null) now - lastUpdate else Long.MAX_VALUE

        logCallback("Cache status: $cachedCount channels, last update: ${if (lastUpdate != null) "%.1f hours ago".format(cacheAge / 3600000.0) else "never"}")

        // For example, 500 rows last updated 30 hours ago (108,000,000 ms) fail this check and are
        // fetched again from the server.
        if (cachedCount > 0 && cacheAge < CACHE_DURATION_MS) {
            // Use cached data
            logCallback("Using cached data ($cachedCount channels)")
            try {
                val cachedChannels = runBlocking { channelDao.getAllChannelsList() }
                logCallback("Successfully loaded ${cachedChannels.size} channels from cache")
                return cachedChannels
            } catch (e: Exception) {
                // Only the exception message reaches the callback, not its stack trace.
                logCallback("Error reading from cache, will fetch from server: ${e.message}")
                // Clear potentially corrupted cache
                runBlocking { channelDao.deleteAllChannels() }
                // Fall through to server fetch
            }
        }
        logCallback("Cache not available or expired, fetching from server...")

        // Need to fetch from server
        val serverChannels = fetchFromServerWithLogging(context, logCallback)

        // Only non-empty results are saved to the database
        if (serverChannels.isNotEmpty()) {
            logCallback("Successfully fetched ${serverChannels.size} channels from server, saving to database...")
            try {
                // Runs only for a non-empty list; a failure is reported through the callback, and
                // the fetched list is still returned below.
                runBlocking { fetchChannelsWithLoggingInsert(channelDao, serverChannels) }
                logCallback("Successfully saved ${serverChannels.size} channels to database")
            } catch (e: Exception) {
                logCallback("Error saving channels to database: ${e.message}")
            }
        } else {
            logCallback("No channels fetched from server")
        }

        logCallback("=== CHANNEL FETCH COMPLETED ===")
        return serverChannels
    }

    /**
     * Mirrors fetchFromServer, routing to the logging M3U and Xtream parsers so every step reaches
     * logCallback.
     */
    private fun fetchFromServerWithLogging(context: Context, logCallback: (String) -> Unit): List<Channel> {
        logCallback("=== FETCHING FROM SERVER ===")
        // Load IPTV settings from SharedPreferences
        val prefs = context.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)
        val type = prefs.getString("type", null)
        logCallback("$type")
        val serverChannels = when (type) {
            "m3u" -> {
                val m3uUrl = prefs.getString("m3u_url", null)
                logCallback("Fetching M3U from: $m3uUrl")
                fetchChannelsFromM3UWithLogging(m3uUrl, logCallback)
            }
            "xtream" -> {
                val host = prefs.getString("host", null)
                val username = prefs.getString("username", null)
                val password = prefs.getString("password", null)
                logCallback("Fetching Xtream from: $host, user: $username")
                fetchChannelsFromXtreamWithLogging(host, username, password, logCallback)
            }
            else -> {
                logCallback("Unknown IPTV type: $type")
                emptyList()
            }
        }

        logCallback("Server fetch completed: ${serverChannels.size} channels")
        return serverChannels
    }

    /**
     * Twin of fetchChannelsFromM3U with messages sent to logCallback. The 10,000-channel cap,
     * metadata pairing and id numbering are the same, so both entry points produce the same list
     * for the same playlist.
     */
    private fun fetchChannelsFromM3UWithLogging(m3uUrl: String?, logCallback: (String) -> Unit): List<Channel> {
        logCallback("=== M3U FETCH START ===")
        if (m3uUrl.isNullOrBlank()) {
            logCallback("M3U URL is null or blank")
            return emptyList()
        }

        logCallback("Fetching M3U from: $m3uUrl")

        val channels = mutableListOf<Channel>()

        try {
            logCallback("Creating OkHttp client for M3U...")
            val client = OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build()

            logCallback("Building M3U request...")
            val request = Request.Builder()
                .url(m3uUrl)
                .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
                .addHeader("Accept", "*/*")
                .build()

            logCallback("Executing M3U request...")
            client.newCall(request).execute().use { response ->
                logCallback("M3U response received: ${response.code} ${response.message}")
                if (!response.isSuccessful) {
                    logCallback("M3U HTTP request failed: ${response.code} - ${response.message}")
                    return emptyList()
                }

                logCallback("Starting streaming M3U parsing...")
                val body = response.body?.charStream() ?: return emptyList()
                // Same 8192-character buffering as the non-logging parser, needed for readLine.
                val reader = body as? BufferedReader ?: BufferedReader(body, 8192)

                var currentName: String? = null
                var currentIcon: String? = null
                var currentGroup: String? = null
                var streamId = 0L
                var lineCount = 0

                try {
                    reader.use { r ->
                        while (true) {
                            val line = r.readLine() ?: break
                            lineCount++
                            if (lineCount % 1000 == 0) {
                                // Sends one progress message per 1000 lines, so a 25,000-line
                                // playlist produces 25 such callbacks.
                                logCallback("Processed $lineCount lines, found ${channels.size} channels so far...")
                            }

                            // Stop once the channel limit is reached
                            if (channels.size >= 10000) {
                                // The cap is checked before each line, leaving exactly 10,000
                                // channels and the remaining lines unread.
                                logCallback("Reached maximum channel limit (10000), stopping parsing")
                                break
                            }

                            when {
                                // Records name, logo and group from this line; none of them
                                // becomes a channel until a URL line follows.
                                line.startsWith("#EXTINF") -> {
                                    // Parse the EXTINF line for metadata
                                    val nameMatch = Regex("tvg-name=\"([^\"]*)\"").find(line)
                                    currentName = nameMatch?.groupValues?.get(1)

                                    val iconMatch = Regex("tvg-logo=\"([^\"]*)\"").find(line)
                                    currentIcon = iconMatch?.groupValues?.get(1)

                                    val groupMatch = Regex("group-title=\"([^\"]*)\"").find(line)
                                    currentGroup = groupMatch?.groupValues?.get(1)

                                    // If no proper name found, take the text after the first comma
                                    val commaIndex = line.indexOf(',')
                                    if (commaIndex != -1 && currentName.isNullOrBlank()) {
                                        currentName = line.substring(commaIndex + 1).trim()
                                    }
                                }
                                // Directives and blank lines do not reset the pending #EXTINF
                                // metadata.
                                line.isBlank() || line.startsWith("#") -> {} // Skip blank lines and other comments
                                else -> {
                                    // This is the URL line
                                    val url = line.trim()

                                    // A URL without a preceding #EXTINF still becomes a channel,
                                    // with null name, logo and group.
                                    channels.add(
                                        Channel(
                                            id = streamId++,
                                            name = currentName,
                                            streamUrl = url,
                                            logoUrl = currentIcon,
                                            group = currentGroup,
                                            groupIcon = null,
                                            lastUpdated = System.currentTimeMillis(),
                                            orderIndex = channels.size
                                        )
                                    )

                                    // Reset for next entry
                                    currentName = null
                                    currentIcon = null
                                    currentGroup = null
                                }
                            }
                        }
                    }
                } finally {
                    reader.close()
                }

                logCallback("M3U parsing completed: processed $lineCount lines, found ${channels.size} channels")
            }
        } catch (e: Exception) {
            // The callback receives only the message; the stack trace goes to standard error, and
            // the partial list is returned below.
            logCallback("Error fetching/parsing M3U from $m3uUrl: ${e.message}")
            e.printStackTrace()
        }

        logCallback("=== M3U FETCH COMPLETED: ${channels.size} channels ===")
        return channels
    }

    /**
     * Twin of fetchChannelsFromXtream with messages sent to logCallback. It also overwrites the
     * shared categoryMap before parsing streams.
     */
    private fun fetchChannelsFromXtreamWithLogging(host: String?, username: String?, password: String?, logCallback: (String) -> Unit): List<Channel> {
        logCallback("=== XTREAM FETCH START ===")
        if (host.isNullOrBlank() || username.isNullOrBlank() || password.isNullOrBlank()) {
            logCallback("Missing credentials: host=$host, username=$username, password=${if (password.isNullOrBlank()) "BLANK" else "SET"}")
            return emptyList()
        }

        val baseUrl = host.trimEnd('/')
        val apiUrl = "$baseUrl/player_api.php?username=${Uri.encode(username)}&password=${Uri.encode(password)}&action=get_live_streams"
        val categoryUrl = "$baseUrl/player_api.php?username=${Uri.encode(username)}&password=${Uri.encode(password)}&action=get_live_categories"
        // Same raw-credential format as the non-logging path; the id 42 becomes .../42.ts.
        val streamUrlFormat = baseUrl+":8080/live/$username/$password/%d.ts"

        logCallback("API URL: ${apiUrl.replace(Uri.encode(password), "****")}")
        logCallback("Category URL: ${categoryUrl.replace(Uri.encode(password), "****")}")
        // Each log line masks the password form actually present in that string: encoded in the
        // two API URLs, raw in the stream format.
        logCallback("Stream URL format: ${streamUrlFormat.replace(password, "****")}")

        logCallback("Fetching categories first...")
        // Must precede parseJson so parseChannelArray can resolve group names and icons from the
        // fresh map.
        categoryMap = fetchCategories(categoryUrl)
        logCallback("Categories fetched: ${categoryMap.size} categories")

        return try {
            logCallback("Creating OkHttp client...")
            val client = OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build()

            logCallback("Building request...")
            val request = Request.Builder()
                .url(apiUrl)
                .addHeader("Host", baseUrl.removePrefix("http://").removePrefix("https://"))
                .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
                .addHeader("Accept", "*/*")
                .build()

            logCallback("Executing request...")
            // Returns inside this block exit the whole function, after use has closed the
            // response.
            client.newCall(request).execute().use { response ->
                logCallback("Response received: ${response.code} ${response.message}")
                if (!response.isSuccessful) {
                    logCallback("HTTP request failed: ${response.code} - ${response.message}")
                    return emptyList()
                }
                logCallback("Reading response body...")
                val body = response.body?.string() ?: return emptyList()
                logCallback("Response body length: ${body.length} characters")

                // Validate that the response looks like JSON before caching
                val trimmedBody = body.trim()
                // Rejects blank or non-JSON bodies, such as an HTML error page, returning an empty
                // list that the caller will not store.
                if (trimmedBody.isEmpty() || (!trimmedBody.startsWith("{") && !trimmedBody.startsWith("["))) {
                    logCallback("Server returned non-JSON response, not caching. First 200 chars: ${body.take(200)}")
                    return emptyList()
                }

                logCallback("Response looks like valid JSON, parsing...")
                logCallback("API response preview: ${body.take(500)}") // Log first 500 chars

                // Shares parseJson with the non-logging path, so response formats and
                // partial-result behaviour match.
                val channels = parseJson(body, streamUrlFormat)
                if (channels.isEmpty()) {
                    logCallback("Parsed 0 channels, not caching.")
                } else {
                    logCallback("Successfully parsed ${channels.size} channels")
                }

                channels
            }
        } catch (e: Exception) {
            // The password is masked in its encoded form, matching how it appears in apiUrl.
            logCallback("Error fetching from ${apiUrl.replace(Uri.encode(password), "****")}: ${e.message}")
            e.printStackTrace()
            emptyList()
        }
    }

}
