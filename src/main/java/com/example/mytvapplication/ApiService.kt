/*
 * Fetches movie and series details from a player_api.php endpoint and turns the JSON replies into
 * nested Kotlin data classes. getMovieInfo and getSeriesInfo move to the IO dispatcher, build the
 * request through playerApiRequest from the saved host and login, then pass the body text to
 * parseMovieInfo or parseSeriesInfo. Those parsers hand each nested JSON object to a smaller
 * helper, and parseVideoInfo and parseAudioInfo are shared by the movie and episode paths. Any
 * HTTP error status, network exception or malformed JSON ends in a logged message and a null
 * result, so callers get either a full object or null. The object keeps no fields of its own; each
 * request reads the preferences again and creates its own client.
 */
package com.example.mytvapplication

import android.content.Context
import android.net.Uri
import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONObject

object ApiService {
    private const val TAG = "ApiService"

    /**
     * Built only by parseMovieInfoDetails, which fills every String field through optString and
     * every Int field through optInt. As parsed, a missing key therefore shows up as "" or 0
     * rather than null, and only video and audio are null, when their objects are absent.
     */
    data class MovieInfoDetails(
        val kinopoisk_url: String?,
        val tmdb_id: String?,
        val name: String?,
        val o_name: String?,
        val cover_big: String?,
        val movie_image: String?,
        val releasedate: String?,
        val episode_run_time: String?,
        val youtube_trailer: String?,
        val director: String?,
        val actors: String?,
        val cast: String?,
        val description: String?,
        val plot: String?,
        val age: String?,
        val mpaa_rating: String?,
        val rating_count_kinopoisk: Int?,
        val country: String?,
        val genre: String?,
        val duration_secs: Int?,
        val duration: String?,
        val video: VideoInfo?,
        val audio: AudioInfo?,
        val bitrate: Int?,
        val rating: String?
    )

    /**
     * Built by parseMovieData. stream_id is read with optLong, so a reply without it still parses
     * and gives 0. category_ids is null when the array is missing and an empty list when it is
     * present but empty.
     */
    data class MovieData(
        val stream_id: Long,
        val name: String?,
        val added: String?,
        val category_id: String?,
        val category_ids: List<Int>?,
        val container_extension: String?,
        val custom_sid: String?,
        val direct_source: String?
    )

    /**
     * Shared by MovieInfoDetails and EpisodeInfo and built only by parseVideoInfo. Many numeric
     * stream values such as bit_rate, nb_frames and duration stay as text, while width, height,
     * level and refs are Int. start_pts and duration_ts come from optLong and are 0 when missing.
     */
    data class VideoInfo(
        val index: Int?,
        val codec_name: String?,
        val codec_long_name: String?,
        val profile: String?,
        val codec_type: String?,
        val codec_tag_string: String?,
        val codec_tag: String?,
        val width: Int?,
        val height: Int?,
        val coded_width: Int?,
        val coded_height: Int?,
        val closed_captions: Int?,
        val film_grain: Int?,
        val has_b_frames: Int?,
        val sample_aspect_ratio: String?,
        val display_aspect_ratio: String?,
        val pix_fmt: String?,
        val level: Int?,
        val color_range: String?,
        val color_space: String?,
        val color_transfer: String?,
        val color_primaries: String?,
        val chroma_location: String?,
        val field_order: String?,
        val refs: Int?,
        val is_avc: String?,
        val nal_length_size: String?,
        val id: String?,
        val r_frame_rate: String?,
        val avg_frame_rate: String?,
        val time_base: String?,
        val start_pts: Long?,
        val start_time: String?,
        val duration_ts: Long?,
        val duration: String?,
        val bit_rate: String?,
        val bits_per_raw_sample: String?,
        val nb_frames: String?,
        val extradata_size: Int?,
        val disposition: Disposition?,
        val tags: Map<String, String>?
    )

    /**
     * Built only by parseAudioInfo. sample_rate is kept as text while channels and bits_per_sample
     * are Int, so a reply with "sample_rate": 48000 is stored as "48000" and a missing channels
     * key as 0.
     */
    data class AudioInfo(
        val index: Int?,
        val codec_name: String?,
        val codec_long_name: String?,
        val profile: String?,
        val codec_type: String?,
        val codec_tag_string: String?,
        val codec_tag: String?,
        val sample_fmt: String?,
        val sample_rate: String?,
        val channels: Int?,
        val channel_layout: String?,
        val bits_per_sample: Int?,
        val id: String?,
        val r_frame_rate: String?,
        val avg_frame_rate: String?,
        val time_base: String?,
        val start_pts: Long?,
        val start_time: String?,
        val duration_ts: Long?,
        val duration: String?,
        val bit_rate: String?,
        val nb_frames: String?,
        val extradata_size: Int?,
        val disposition: Disposition?,
        val tags: Map<String, String>?
    )

    /**
     * Filled in the same way by parseVideoInfo and parseAudioInfo. Each flag comes from optInt, so
     * a missing key reads as 0, the same as an explicit 0 from the server.
     */
    data class Disposition(
        val default: Int?,
        val dub: Int?,
        val original: Int?,
        val comment: Int?,
        val lyrics: Int?,
        val karaoke: Int?,
        val forced: Int?,
        val hearing_impaired: Int?,
        val visual_impaired: Int?,
        val clean_effects: Int?,
        val attached_pic: Int?,
        val timed_thumbnails: Int?,
        val captions: Int?,
        val descriptions: Int?,
        val metadata: Int?,
        val dependent: Int?,
        val still_image: Int?
    )

    /**
     * Needs both the "info" and "movie_data" objects at the top level; a reply like {"info":{}}
     * without movie_data is logged and gives null rather than a partial MovieInfo. It is internal
     * rather than private, so code in the same module can parse a stored string without making a
     * request.
     */
    internal fun parseMovieInfo(json: String): MovieInfo? {
        return try {
            // The JSONObject constructor throws JSONException when the text is not a JSON object,
            // for example an HTML error page, and the catch below turns that into null.
            val jsonObject = JSONObject(json)
            val infoObject = jsonObject.optJSONObject("info")
            val movieDataObject = jsonObject.optJSONObject("movie_data")

            if (infoObject == null || movieDataObject == null) {
                Log.e(TAG, "Invalid movie info response structure")
                null
            } else {
                // Exceptions thrown inside the helpers, such as getInt on a bad category id, leave
                // this call and reach the catch, so one bad field drops the whole result.
                MovieInfo(
                    info = parseMovieInfoDetails(infoObject),
                    movie_data = parseMovieData(movieDataObject)
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing movie info", e)
            null
        }
    }

    /**
     * Each key is looked up on its own and values are coerced where possible: optInt on "7" gives
     * 7, while optInt on "abc" or on a missing key gives 0. video and audio are parsed only when
     * they are JSON objects; any other value leaves them null.
     */
    private fun parseMovieInfoDetails(jsonObject: JSONObject): MovieInfoDetails {
        return MovieInfoDetails(
            kinopoisk_url = jsonObject.optString("kinopoisk_url"),
            tmdb_id = jsonObject.optString("tmdb_id"),
            name = jsonObject.optString("name"),
            o_name = jsonObject.optString("o_name"),
            cover_big = jsonObject.optString("cover_big"),
            movie_image = jsonObject.optString("movie_image"),
            releasedate = jsonObject.optString("releasedate"),
            episode_run_time = jsonObject.optString("episode_run_time"),
            youtube_trailer = jsonObject.optString("youtube_trailer"),
            director = jsonObject.optString("director"),
            actors = jsonObject.optString("actors"),
            cast = jsonObject.optString("cast"),
            description = jsonObject.optString("description"),
            plot = jsonObject.optString("plot"),
            age = jsonObject.optString("age"),
            mpaa_rating = jsonObject.optString("mpaa_rating"),
            rating_count_kinopoisk = jsonObject.optInt("rating_count_kinopoisk"),
            country = jsonObject.optString("country"),
            genre = jsonObject.optString("genre"),
            duration_secs = jsonObject.optInt("duration_secs"),
            duration = jsonObject.optString("duration"),
            video = jsonObject.optJSONObject("video")?.let { parseVideoInfo(it) },
            audio = jsonObject.optJSONObject("audio")?.let { parseAudioInfo(it) },
            bitrate = jsonObject.optInt("bitrate"),
            rating = jsonObject.optString("rating")
        )
    }

    private fun parseMovieData(jsonObject: JSONObject): MovieData {
        // Unlike the opt calls, getInt throws on an element that cannot be read as a number. For
        // ["5","x"], "5" is coerced to 5, then "x" throws and parseMovieInfo returns null.
        val categoryIds = jsonObject.optJSONArray("category_ids")?.let { jsonArray ->
            val categoryIdsList = mutableListOf<Int>()
            for (i in 0 until jsonArray.length()) {
                categoryIdsList.add(jsonArray.getInt(i))
            }
            categoryIdsList
        }

        // Missing or non-numeric stream_id becomes 0 through optLong, so callers cannot tell that
        // case apart from a real id of 0.
        return MovieData(
            stream_id = jsonObject.optLong("stream_id"),
            name = jsonObject.optString("name"),
            added = jsonObject.optString("added"),
            category_id = jsonObject.optString("category_id"),
            category_ids = categoryIds,
            container_extension = jsonObject.optString("container_extension"),
            custom_sid = jsonObject.optString("custom_sid"),
            direct_source = jsonObject.optString("direct_source")
        )
    }

    /**
     * The disposition and tags blocks are copied in parseAudioInfo; keep both in step. An exception
     * in the tags block reaches the top-level catch.
     */
    private fun parseVideoInfo(jsonObject: JSONObject): VideoInfo {
        // String fields take whatever the server sent, turned into text, so "bit_rate": 5000000
        // becomes "5000000". Int fields fall back to 0 when the key is missing or the value is not
        // numeric.
        return VideoInfo(
            index = jsonObject.optInt("index"),
            codec_name = jsonObject.optString("codec_name"),
            codec_long_name = jsonObject.optString("codec_long_name"),
            profile = jsonObject.optString("profile"),
            codec_type = jsonObject.optString("codec_type"),
            codec_tag_string = jsonObject.optString("codec_tag_string"),
            codec_tag = jsonObject.optString("codec_tag"),
            width = jsonObject.optInt("width"),
            height = jsonObject.optInt("height"),
            coded_width = jsonObject.optInt("coded_width"),
            coded_height = jsonObject.optInt("coded_height"),
            closed_captions = jsonObject.optInt("closed_captions"),
            film_grain = jsonObject.optInt("film_grain"),
            has_b_frames = jsonObject.optInt("has_b_frames"),
            sample_aspect_ratio = jsonObject.optString("sample_aspect_ratio"),
            display_aspect_ratio = jsonObject.optString("display_aspect_ratio"),
            pix_fmt = jsonObject.optString("pix_fmt"),
            level = jsonObject.optInt("level"),
            color_range = jsonObject.optString("color_range"),
            color_space = jsonObject.optString("color_space"),
            color_transfer = jsonObject.optString("color_transfer"),
            color_primaries = jsonObject.optString("color_primaries"),
            chroma_location = jsonObject.optString("chroma_location"),
            field_order = jsonObject.optString("field_order"),
            refs = jsonObject.optInt("refs"),
            is_avc = jsonObject.optString("is_avc"),
            nal_length_size = jsonObject.optString("nal_length_size"),
            id = jsonObject.optString("id"),
            r_frame_rate = jsonObject.optString("r_frame_rate"),
            avg_frame_rate = jsonObject.optString("avg_frame_rate"),
            time_base = jsonObject.optString("time_base"),
            start_pts = jsonObject.optLong("start_pts"),
            start_time = jsonObject.optString("start_time"),
            duration_ts = jsonObject.optLong("duration_ts"),
            duration = jsonObject.optString("duration"),
            bit_rate = jsonObject.optString("bit_rate"),
            bits_per_raw_sample = jsonObject.optString("bits_per_raw_sample"),
            nb_frames = jsonObject.optString("nb_frames"),
            extradata_size = jsonObject.optInt("extradata_size"),
            disposition = jsonObject.optJSONObject("disposition")?.let { dispositionObject ->
                Disposition(
                    default = dispositionObject.optInt("default"),
                    dub = dispositionObject.optInt("dub"),
                    original = dispositionObject.optInt("original"),
                    comment = dispositionObject.optInt("comment"),
                    lyrics = dispositionObject.optInt("lyrics"),
                    karaoke = dispositionObject.optInt("karaoke"),
                    forced = dispositionObject.optInt("forced"),
                    hearing_impaired = dispositionObject.optInt("hearing_impaired"),
                    visual_impaired = dispositionObject.optInt("visual_impaired"),
                    clean_effects = dispositionObject.optInt("clean_effects"),
                    attached_pic = dispositionObject.optInt("attached_pic"),
                    timed_thumbnails = dispositionObject.optInt("timed_thumbnails"),
                    captions = dispositionObject.optInt("captions"),
                    descriptions = dispositionObject.optInt("descriptions"),
                    metadata = dispositionObject.optInt("metadata"),
                    dependent = dispositionObject.optInt("dependent"),
                    still_image = dispositionObject.optInt("still_image")
                )
            },
            tags = jsonObject.optJSONObject("tags")?.let { tagsObject ->
                tagsObject.keys().asSequence().associateWith { tagsObject.getString(it) }
            }
        )
    }

    /**
     * Matches parseVideoInfo field for field where the two classes overlap and adds sample_fmt,
     * sample_rate, channels, channel_layout and bits_per_sample. The disposition and tags mapping
     * is the same block as there.
     */
    private fun parseAudioInfo(jsonObject: JSONObject): AudioInfo {
        return AudioInfo(
            index = jsonObject.optInt("index"),
            codec_name = jsonObject.optString("codec_name"),
            codec_long_name = jsonObject.optString("codec_long_name"),
            profile = jsonObject.optString("profile"),
            codec_type = jsonObject.optString("codec_type"),
            codec_tag_string = jsonObject.optString("codec_tag_string"),
            codec_tag = jsonObject.optString("codec_tag"),
            sample_fmt = jsonObject.optString("sample_fmt"),
            sample_rate = jsonObject.optString("sample_rate"),
            channels = jsonObject.optInt("channels"),
            channel_layout = jsonObject.optString("channel_layout"),
            bits_per_sample = jsonObject.optInt("bits_per_sample"),
            id = jsonObject.optString("id"),
            r_frame_rate = jsonObject.optString("r_frame_rate"),
            avg_frame_rate = jsonObject.optString("avg_frame_rate"),
            time_base = jsonObject.optString("time_base"),
            start_pts = jsonObject.optLong("start_pts"),
            start_time = jsonObject.optString("start_time"),
            duration_ts = jsonObject.optLong("duration_ts"),
            duration = jsonObject.optString("duration"),
            bit_rate = jsonObject.optString("bit_rate"),
            nb_frames = jsonObject.optString("nb_frames"),
            extradata_size = jsonObject.optInt("extradata_size"),
            disposition = jsonObject.optJSONObject("disposition")?.let { dispositionObject ->
                Disposition(
                    default = dispositionObject.optInt("default"),
                    dub = dispositionObject.optInt("dub"),
                    original = dispositionObject.optInt("original"),
                    comment = dispositionObject.optInt("comment"),
                    lyrics = dispositionObject.optInt("lyrics"),
                    karaoke = dispositionObject.optInt("karaoke"),
                    forced = dispositionObject.optInt("forced"),
                    hearing_impaired = dispositionObject.optInt("hearing_impaired"),
                    visual_impaired = dispositionObject.optInt("visual_impaired"),
                    clean_effects = dispositionObject.optInt("clean_effects"),
                    attached_pic = dispositionObject.optInt("attached_pic"),
                    timed_thumbnails = dispositionObject.optInt("timed_thumbnails"),
                    captions = dispositionObject.optInt("captions"),
                    descriptions = dispositionObject.optInt("descriptions"),
                    metadata = dispositionObject.optInt("metadata"),
                    dependent = dispositionObject.optInt("dependent"),
                    still_image = dispositionObject.optInt("still_image")
                )
            },
            tags = jsonObject.optJSONObject("tags")?.let { tagsObject ->
                tagsObject.keys().asSequence().associateWith { tagsObject.getString(it) }
            }
        )
    }

    /**
     * Both parts are non-null: parseMovieInfo returns null instead of building this when either
     * section is missing.
     */
    data class MovieInfo(
        val info: MovieInfoDetails,
        val movie_data: MovieData
    )

    /**
     * Every part is nullable because parseSeriesInfo treats each top-level section as optional; a
     * reply with only "info" still gives a SeriesInfo with seasons and episodes null.
     */
    data class SeriesInfo(
        val seasons: List<Season>?,
        val info: SeriesInfoDetails?,
        val episodes: Map<String, List<Episode>>?
    )

    /**
     * Built by parseSeason. season_number comes from optInt and is 0 when missing, while
     * episode_count stays as text.
     */
    data class Season(
        val name: String?,
        val episode_count: String?,
        val overview: String?,
        val air_date: String?,
        val cover: String?,
        val cover_tmdb: String?,
        val season_number: Int?,
        val cover_big: String?,
        val releaseDate: String?,
        val duration: String?
    )

    /**
     * releaseDate and release_date are read from two separate keys, and each is "" when its key is
     * absent. backdrop_path and category_ids are null only when their arrays are missing.
     */
    data class SeriesInfoDetails(
        val name: String?,
        val cover: String?,
        val plot: String?,
        val cast: String?,
        val director: String?,
        val genre: String?,
        val releaseDate: String?,
        val release_date: String?,
        val last_modified: String?,
        val rating: String?,
        val rating_5based: String?,
        val backdrop_path: List<String>?,
        val tmdb: String?,
        val youtube_trailer: String?,
        val episode_run_time: String?,
        val category_id: String?,
        val category_ids: List<Int>?
    )

    /**
     * Built by parseEpisode. episode_num and season come from optInt and read as 0 when missing,
     * and id is kept as text even when the server sends a number.
     */
    data class Episode(
        val id: String?,
        val episode_num: Int?,
        val title: String?,
        val container_extension: String?,
        val info: EpisodeInfo?,
        val custom_sid: String?,
        val added: String?,
        val season: Int?,
        val direct_source: String?
    )

    /**
     * rating comes from optDouble, which gives NaN rather than null when the key is missing or not
     * numeric, so checks for a missing rating must test for NaN.
     */
    data class EpisodeInfo(
        val air_date: String?,
        val crew: String?,
        val rating: Double?,
        val id: Int?,
        val movie_image: String?,
        val duration_secs: Int?,
        val duration: String?,
        val video: VideoInfo?,
        val audio: AudioInfo?,
        val bitrate: Int?
    )

    /**
     * The request runs with OkHttp's blocking execute, so this switches to Dispatchers.IO first.
     * An exception from building the URL, from the network or from reading the body is logged and
     * gives null, just like a failed status.
     */
    suspend fun getMovieInfo(context: Context, movieId: Long): MovieInfo? = withContext(Dispatchers.IO) {
        try {
            val response = movieInfoRequest(context, movieId)
            // The body of a failed response is not read, only closed; only the status code is
            // logged.
            if (!response.isSuccessful) {
                Log.e(TAG, "Failed to get movie info. Code: ${response.code}")
                response.close()
                return@withContext null
            }

            // string() reads the whole body into memory and closes it, which also releases the
            // response. A null body falls through the let and the function returns null.
            response.body?.let { body ->
                parseMovieInfo(body.string())
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error getting movie info", e)
            null
        }
    }

    /**
     * Follows the same steps as getMovieInfo, using the series request and parseSeriesInfo. A
     * failed status is logged with its code and closed, and the body is not read.
     */
    suspend fun getSeriesInfo(context: Context, seriesId: Long): SeriesInfo? = withContext(Dispatchers.IO) {
        try {
            val response = seriesInfoRequest(context, seriesId)
            if (!response.isSuccessful) {
                Log.e(TAG, "Failed to get series info. Code: ${response.code}")
                response.close()
                return@withContext null
            }
            response.body?.let { body ->
                parseSeriesInfo(body.string())
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error getting series info", e)
            null
        }
    }

    /**
     * Each of the three sections is optional and parsed only when present with the right JSON
     * type. Only a structural error inside a section that is present makes the whole result null.
     * For {"seasons":[],"episodes":{"1":[{}]}}, seasons is an empty list, info is null, and
     * episodes maps "1" to one Episode whose fields are all defaults.
     */
    internal fun parseSeriesInfo(json: String): SeriesInfo? {
        try {
            val jsonObject = JSONObject(json)

            // Парсинг списка сезонов
            val seasons = jsonObject.optJSONArray("seasons")?.let { jsonArray ->
                mutableListOf<Season>().apply {
                    for (i in 0 until jsonArray.length()) {
                        // getJSONObject throws if a season entry is not an object, and that
                        // discards the whole SeriesInfo.
                        add(parseSeason(jsonArray.getJSONObject(i)))
                    }
                }
            }

            // Парсинг информации о сериале
            val info = jsonObject.optJSONObject("info")?.let { parseSeriesInfoDetails(it) }

            // Парсинг эпизодов
            val episodes = jsonObject.optJSONObject("episodes")?.let { episodesObject ->
                mutableMapOf<String, List<Episode>>().apply {
                    // The keys are kept as the strings the server sent, such as "1" or "2", and no
                    // sorting is done. If one key does not hold an array, getJSONArray throws and
                    // the whole SeriesInfo becomes null.
                    episodesObject.keys().forEach { key ->
                        val episodesArray = episodesObject.getJSONArray(key)
                        val seasonEpisodes = mutableListOf<Episode>()
                        for (i in 0 until episodesArray.length()) {
                            // Episodes keep the order of the server's array; they are not sorted
                            // by episode_num.
                            seasonEpisodes.add(parseEpisode(episodesArray.getJSONObject(i)))
                        }
                        put(key, seasonEpisodes)
                    }
                }
            }

            return SeriesInfo(
                seasons = seasons,
                info = info,
                episodes = episodes
            )
        } catch (e: Exception) {
            // Covers the constructor, getJSONArray, getJSONObject and the getInt and getString
            // calls in the helpers, so every parse failure ends here as null.
            Log.e(TAG, "Error parsing series info", e)
            return null
        }
    }

    /**
     * Every field is read with an opt call, so a season object never throws here. Missing keys
     * give "" or 0.
     */
    private fun parseSeason(jsonObject: JSONObject): Season {
        return Season(
            name = jsonObject.optString("name"),
            episode_count = jsonObject.optString("episode_count"),
            overview = jsonObject.optString("overview"),
            air_date = jsonObject.optString("air_date"),
            cover = jsonObject.optString("cover"),
            cover_tmdb = jsonObject.optString("cover_tmdb"),
            season_number = jsonObject.optInt("season_number"),
            cover_big = jsonObject.optString("cover_big"),
            releaseDate = jsonObject.optString("releaseDate"),
            duration = jsonObject.optString("duration")
        )
    }

    private fun parseSeriesInfoDetails(jsonObject: JSONObject): SeriesInfoDetails {
        // getString coerces non-string elements, so [1,"a.jpg"] gives ["1","a.jpg"]. It throws
        // only when an element cannot be read.
        val backdropPath = jsonObject.optJSONArray("backdrop_path")?.let { jsonArray ->
            mutableListOf<String>().apply {
                for (i in 0 until jsonArray.length()) {
                    add(jsonArray.getString(i))
                }
            }
        }

        // Same conversion as in parseMovieData: a non-numeric element throws and the catch in
        // parseSeriesInfo drops the whole SeriesInfo.
        val categoryIds = jsonObject.optJSONArray("category_ids")?.let { jsonArray ->
            mutableListOf<Int>().apply {
                for (i in 0 until jsonArray.length()) {
                    add(jsonArray.getInt(i))
                }
            }
        }

        return SeriesInfoDetails(
            name = jsonObject.optString("name"),
            cover = jsonObject.optString("cover"),
            plot = jsonObject.optString("plot"),
            cast = jsonObject.optString("cast"),
            director = jsonObject.optString("director"),
            genre = jsonObject.optString("genre"),
            releaseDate = jsonObject.optString("releaseDate"),
            release_date = jsonObject.optString("release_date"),
            last_modified = jsonObject.optString("last_modified"),
            rating = jsonObject.optString("rating"),
            rating_5based = jsonObject.optString("rating_5based"),
            backdrop_path = backdropPath,
            tmdb = jsonObject.optString("tmdb"),
            youtube_trailer = jsonObject.optString("youtube_trailer"),
            episode_run_time = jsonObject.optString("episode_run_time"),
            category_id = jsonObject.optString("category_id"),
            category_ids = categoryIds
        )
    }

    /**
     * info is parsed only when it is a JSON object; otherwise the Episode keeps info null and its
     * other fields still load.
     */
    private fun parseEpisode(jsonObject: JSONObject): Episode {
        return Episode(
            id = jsonObject.optString("id"),
            episode_num = jsonObject.optInt("episode_num"),
            title = jsonObject.optString("title"),
            container_extension = jsonObject.optString("container_extension"),
            info = jsonObject.optJSONObject("info")?.let { parseEpisodeInfo(it) },
            custom_sid = jsonObject.optString("custom_sid"),
            added = jsonObject.optString("added"),
            season = jsonObject.optInt("season"),
            direct_source = jsonObject.optString("direct_source")
        )
    }

    /**
     * Reuses parseVideoInfo and parseAudioInfo, so changes to those parsers affect episode details
     * as well as movies.
     */
    private fun parseEpisodeInfo(jsonObject: JSONObject): EpisodeInfo {
        return EpisodeInfo(
            air_date = jsonObject.optString("air_date"),
            crew = jsonObject.optString("crew"),
            rating = jsonObject.optDouble("rating"),
            id = jsonObject.optInt("id"),
            movie_image = jsonObject.optString("movie_image"),
            duration_secs = jsonObject.optInt("duration_secs"),
            duration = jsonObject.optString("duration"),
            video = jsonObject.optJSONObject("video")?.let { parseVideoInfo(it) },
            audio = jsonObject.optJSONObject("audio")?.let { parseAudioInfo(it) },
            bitrate = jsonObject.optInt("bitrate")
        )
    }

    /**
     * GET player_api.php with the action and id, using the Xtream settings saved in iptv_prefs.
     */
    private fun playerApiRequest(context: Context, action: String, idName: String, id: Long): Response {
        // The preferences are read on every call, so changed server settings apply from the next
        // request without any reset.
        val prefs = context.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)
        val host = prefs.getString("host", "").orEmpty().trimEnd('/')
        val username = prefs.getString("username", "")
        val password = prefs.getString("password", "")
        // Only username and password are percent-encoded. action and idName come from the two
        // wrappers below, and id is a Long, so those parts need no encoding. Example: action
        // get_vod_info with id 42 ends in "&action=get_vod_info&vod_id=42".
        val url = "$host/player_api.php?username=${Uri.encode(username)}&password=${Uri.encode(password)}&action=$action&$idName=$id"
        // A new client is created for each request, and execute blocks until the response headers
        // arrive. The caller owns the returned Response and must close it or read its body.
        return OkHttpClient().newCall(Request.Builder().url(url).build()).execute()
    }

    /**
     * Asks for one movie's details; the reply is what parseMovieInfo expects.
     */
    private fun movieInfoRequest(context: Context, movieId: Long): Response =
        playerApiRequest(context, "get_vod_info", "vod_id", movieId)

    /**
     * Asks for one series with its seasons and episodes; the reply is what parseSeriesInfo
     * expects.
     */
    private fun seriesInfoRequest(context: Context, seriesId: Long): Response =
        playerApiRequest(context, "get_series_info", "series_id", seriesId)

}
