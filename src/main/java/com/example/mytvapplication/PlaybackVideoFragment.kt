/*
 * Plays one stream chosen from the hosting activity's intent in an ExoPlayer shown in a
 * full-screen PlayerView, and keeps the device awake while it plays. onViewCreated calls
 * initializePlayer, which reads the intent URLs and builds a player with a long buffer. It then
 * either plays a direct URL or resolves a movie or series id off the main thread, and in both
 * cases hands the URL to playContent. playContent picks an HLS, DASH or progressive source from
 * the URL and installs one listener. That listener starts the wake lock, keep-alive and memory
 * loops while playing, and retries some errors before showing a dialog. The player,
 * isPlayerInitialized, retryCount and isInCriticalPlaybackState are shared by that listener, the
 * main-dispatcher loops and the lifecycle callbacks, and releasePlayer resets them.
 */
package com.example.mytvapplication

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.util.Log
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.BaseMediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PlaybackVideoFragment : Fragment() {
    private var player: ExoPlayer? = null
    private var playerView: PlayerView? = null
    /**
     * Counts retries since the last good start. onPlayerError increments it before each retry, and
     * STATE_READY, releasePlayer and the dialog's Try Again button set it back to 0, so maxRetries
     * limits consecutive failures that never reach READY.
     */
    private var retryCount = 0
    private val maxRetries = 3
    /**
     * True only between a successful build in initializePlayer and the next releasePlayer.
     * playContent refuses to run while it is false, and onResume rebuilds the player only when it
     * is false and player is null.
     */
    private var isPlayerInitialized = false
    /**
     * Written by the discontinuity callback and by the 30-second position loop, and shown in the
     * position log.
     */
    private var lastPlaybackPosition = 0L
    /**
     * Set in onViewCreated. Every "Session duration" log turns it into whole minutes by integer
     * division, so 125,000 ms logs as 2.
     */
    private var sessionStartTime = 0L
    /**
     * Holds the 2-minute cleanup loop so a new start can cancel the previous loop and
     * releasePlayer can stop it.
     */
    private var periodicCleanupJob: Job? = null
    /**
     * Replaced on each startKeepAliveJob call after the old job is cancelled, and cleared by
     * stopKeepAliveJob.
     */
    private var keepAliveJob: Job? = null // Keep-alive job to prevent TV dropping
    
    // Screen keep-on tracking
    private var isLongPlaybackSession = true // Always enable long session for IPTV streams
    /**
     * Set by onIsPlayingChanged: true when playback starts, false when it stops. It keeps the
     * keep-alive loop running and decides the branches in onPause, onStop and onLowMemory.
     */
    private var isInCriticalPlaybackState = false // True when actively playing
    /**
     * Turned false the first time playback starts and never set back; apart from that it only
     * appears in log lines.
     */
    private var isFirstPlaybackSession = true // Track if this is the first session
    
    // Wake lock to keep CPU running and screen on during playback
    private var wakeLock: PowerManager.WakeLock? = null

    /** The listener playContent added last; a retry replaces it rather than adding another. */
    private var playerListener: Player.Listener? = null
    
    /**
     * No shown code changes isLongPlaybackSession from true. So onStop always takes its pause-only
     * branch, onLowMemory always takes its cleanup-only branch, and onPause depends only on
     * isInCriticalPlaybackState.
     */
    fun isLongSession() = isLongPlaybackSession
    
    /**
     * Each call creates a new lock, acquires it and stores it in wakeLock; releaseWakeLock acts on
     * whichever lock the field holds. Any failure is only logged, so playback goes on without a
     * lock.
     */
    private fun acquireWakeLock() {
        try {
            val powerManager = requireContext().getSystemService(Context.POWER_SERVICE) as PowerManager
            // Include ON_AFTER_RELEASE flag to keep screen on briefly after wake lock is released
            @Suppress("DEPRECATION")
            wakeLock = powerManager.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ON_AFTER_RELEASE,
                "IPTVPlayback::WakeLock"
            )
            // No timeout is passed, so the lock stays held until releaseWakeLock or the keep-alive
            // refresh path handles it.
            wakeLock?.acquire()
            Log.d("PlaybackVideoFragment", "Wake lock acquired - TV will stay awake during playback")
        } catch (e: Exception) {
            Log.e("PlaybackVideoFragment", "Error acquiring wake lock", e)
        }
    }
    
    /**
     * Can be called when no lock exists or it is already released. Nulling the field means the
     * keep-alive refresh has nothing left to re-acquire.
     */
    private fun releaseWakeLock() {
        try {
            if (wakeLock?.isHeld == true) {
                wakeLock?.release()
                Log.d("PlaybackVideoFragment", "Wake lock released - TV can now sleep")
            }
            wakeLock = null
        } catch (e: Exception) {
            Log.e("PlaybackVideoFragment", "Error releasing wake lock", e)
        }
    }
    
    /**
     * The loop condition is checked before each 30-second delay, so the loop ends at the first
     * check after playback stops or the critical flag clears. stopKeepAliveJob cancels it even
     * while it is waiting in the delay. It runs on the main dispatcher, so it can touch the window
     * flags directly.
     */
    private fun startKeepAliveJob() {
        keepAliveJob?.cancel()
        keepAliveJob = CoroutineScope(Dispatchers.Main).launch {
            while (isInCriticalPlaybackState && player?.isPlaying == true) {
                // The body runs once after each delay before the condition is checked again; in
                // the first pass, keep-on is only re-applied 30 seconds after playback starts.
                delay(30000) // Every 30 seconds - ensure keep-on is still active
                try {
                    // Re-ensure screen keep-on flag is set
                    activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    
                    // If wake lock was released, re-acquire it (defensive)
                    wakeLock?.let { lock ->
                        if (!lock.isHeld) {
                            // Re-acquires the same lock object held in wakeLock; it does nothing
                            // when the field is null after releaseWakeLock.
                            lock.acquire()
                            Log.d("PlaybackVideoFragment", "Wake lock refreshed")
                        }
                    }
                    
                    // Log keep-alive ping to confirm device is still active
                    Log.d("PlaybackVideoFragment", "Keep-alive ping - TV staying awake")
                } catch (e: Exception) {
                    Log.e("PlaybackVideoFragment", "Error in keep-alive job", e)
                }
            }
        }
    }
    
    /**
     * Nulling the field after cancel lets the next startKeepAliveJob begin from a clean state.
     */
    private fun stopKeepAliveJob() {
        keepAliveJob?.cancel()
        keepAliveJob = null
    }

    // Handle memory trim events
    fun handleMemoryTrim() {
        // Public hook: it logs the session state, then always calls MemoryManager.cleanupMemory.
        // The buffer-pool cleanup runs only when isMemoryPressure reports pressure.
        Log.d("PlaybackVideoFragment", "=== MEMORY TRIM EVENT ===")
        Log.d("PlaybackVideoFragment", "Session duration: ${(System.currentTimeMillis() - sessionStartTime) / 1000 / 60} minutes")
        Log.d("PlaybackVideoFragment", "Is first session: $isFirstPlaybackSession")
        Log.d("PlaybackVideoFragment", MemoryManager.getMemoryInfo())
        MemoryManager.cleanupMemory()
        if (MemoryManager.isMemoryPressure()) {
            Log.w("PlaybackVideoFragment", "Severe memory pressure detected during trim")
            // Force cleanup of buffer pool
            MemoryManager.cleanupBufferPool()
        }
    }

    /**
     * Builds the PlayerView in code rather than from a layout and stores it in playerView.
     * initializePlayer attaches the player to that field, so it must run after this method.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        Log.d("PlaybackVideoFragment", "=== ONCREATEVIEW ===")
        Log.d("PlaybackVideoFragment", "Is first session: $isFirstPlaybackSession")
        Log.d("PlaybackVideoFragment", MemoryManager.getMemoryInfo())
        
        return PlayerView(requireContext()).apply {
            useController = true
            // Prevent surface reset
            setKeepContentOnPlayerReset(true)
            // The buffering spinner appears only while playWhenReady is true, which playContent
            // always sets.
            setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
        }.also { playerView = it }
    }

    /**
     * The order matters. sessionStartTime is set first, the player is built with playerView
     * already present, and the surface callback is registered only after the player exists, so
     * surfaceCreated can attach a surface to it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d("PlaybackVideoFragment", "=== ONVIEWCREATED ===")
        Log.d("PlaybackVideoFragment", MemoryManager.getMemoryInfo())
        sessionStartTime = System.currentTimeMillis()
        
        // Initialize player
        initializePlayer()
        
        // Keep screen on during playback
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        Log.d("PlaybackVideoFragment", "Screen keep-on flag set")
        
        // Add surface callback to handle surface issues
        playerView?.videoSurfaceView?.let { surfaceView ->
            if (surfaceView is SurfaceView) {
                // Registered only when the PlayerView's surface view is a SurfaceView; for any
                // other surface type no callback is added and the PlayerView alone manages the
                // surface.
                surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
                    override fun surfaceCreated(holder: SurfaceHolder) {
                        // On each new surface the player is pointed straight at it;
                        // surfaceDestroyed below clears it so the player stops rendering into a
                        // surface that no longer exists.
                        Log.d("PlaybackVideoFragment", "Surface created, re-attaching to player")
                        // Re-attach surface to player when it's created
                        player?.setVideoSurface(holder.surface)
                    }
                    
                    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                        Log.d("PlaybackVideoFragment", "Surface changed: $width x $height")
                    }
                    
                    override fun surfaceDestroyed(holder: SurfaceHolder) {
                        Log.d("PlaybackVideoFragment", "Surface destroyed")
                        // Detach surface from player when destroyed
                        player?.setVideoSurface(null)
                    }
                })
            }
        }
    }

    // Logs only the scheme and host so stream credentials in the path stay out of the log
    private fun redactUrl(url: String?): String? {
        if (url == null) return null
        val uri = Uri.parse(url)
        return "${uri.scheme}://${uri.host}/..."
    }

    /**
     * Reads the intent extras, builds a new player and starts the chosen content. When every extra
     * is blank it returns before releasing anything, so an existing player is left untouched. It
     * is called from onViewCreated, from onResume after a release, and from the dialog's Try Again
     * button.
     */
    private fun initializePlayer() {
        Log.d("PlaybackVideoFragment", "=== INITIALIZING PLAYER ===")
        Log.d("PlaybackVideoFragment", "Is first session: $isFirstPlaybackSession")
        Log.d("PlaybackVideoFragment", MemoryManager.getMemoryInfo())
        
        // Relax memory checks for IPTV streams
        MemoryManager.setMemoryChecksEnabled(false)
        Log.d("PlaybackVideoFragment", "IPTV stream detected, using relaxed memory requirements")
        
        val context = requireContext()
        val channelUrl = activity?.intent?.getStringExtra("CHANNEL_URL")
        val movieUrl = activity?.intent?.getStringExtra("MOVIE_URL")
        val seriesUrl = activity?.intent?.getStringExtra("SERIES_URL")
        val episodeUrl = activity?.intent?.getStringExtra("EPISODE_URL")
        val episodeTitle = activity?.intent?.getStringExtra("EPISODE_TITLE")

        Log.d("PlaybackVideoFragment", "Intent extras - Channel: ${redactUrl(channelUrl)}, Movie: $movieUrl, Series: $seriesUrl, Episode: ${redactUrl(episodeUrl)}")

        // With all four extras null or blank, no player is built and no dialog is shown; only the
        // log line records it.
        if (channelUrl.isNullOrBlank() && movieUrl.isNullOrBlank() && seriesUrl.isNullOrBlank() && episodeUrl.isNullOrBlank()) {
            Log.e("PlaybackVideoFragment", "No content URL provided in intent")
            return
        }

        // Drops any earlier player first, so Try Again and onResume never leave two players alive.
        // This also resets retryCount and the initialized flag.
        releasePlayer()

        // The player uses 5,000,000 bits per second as its starting bandwidth guess until it has
        // measured real transfers.
        val bandwidthMeter = DefaultBandwidthMeter.Builder(context)
            .setInitialBitrateEstimate(5_000_000L)
            .build()

        // HTTP data source for large files with redirects
        val httpDataSourceFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
            .setAllowCrossProtocolRedirects(true) // Allow HTTP/HTTPS redirects
            .setConnectTimeoutMs(30000) // 30 seconds connect timeout
            .setReadTimeoutMs(120000) // 2 minutes read timeout for large files
            .setKeepPostFor302Redirects(true) // Keep POST data for redirects
        
        // Playback starts once 8 s is buffered, or 15 s after a rebuffer. Loading continues until
        // at least 120 s is held and stops at 600 s. Because time is set to take priority, these
        // durations win over the 50 MB byte target. The last 120 s already played are kept for
        // seeking back, counted from a keyframe.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                120000,  // minBufferMs: 2 minutes
                600000,  // maxBufferMs: 10 minutes
                8000,    // bufferForPlaybackMs: 8 seconds
                15000    // bufferForPlaybackAfterRebufferMs: 15 seconds
            )
            .setPrioritizeTimeOverSizeThresholds(true)
            .setBackBuffer(120000, true) // 2 minutes back buffer
            .setTargetBufferBytes(50 * 1024 * 1024) // 50MB target buffer
            .build()

        try {
            // The player is attached to the view and marked initialized before any playContent
            // call below, so playContent's guard passes.
            player = ExoPlayer.Builder(context)
                .setLoadControl(loadControl)
                .setBandwidthMeter(bandwidthMeter)
                .setSeekBackIncrementMs(10000L)
                .setSeekForwardIncrementMs(30000L)
                .build()
                .also {
                    playerView?.player = it
                    isPlayerInitialized = true
                    Log.d("PlaybackVideoFragment", "Player initialized: $it")
                    Log.d("PlaybackVideoFragment", "PlayerView: $playerView")
                }

            when {
                !episodeUrl.isNullOrBlank() -> {
                    Log.d("PlaybackVideoFragment", "Playing episode content")
                    Log.d("PlaybackVideoFragment", "Episode URL: ${redactUrl(episodeUrl)}")
                    Log.d("PlaybackVideoFragment", "Episode Title: $episodeTitle")
                    playContent(episodeUrl, httpDataSourceFactory)
                }
                !channelUrl.isNullOrBlank() -> {
                    Log.d("PlaybackVideoFragment", "Playing channel content")
                    playContent(channelUrl, httpDataSourceFactory)
                }
                !movieUrl.isNullOrBlank() -> {
                    Log.d("PlaybackVideoFragment", "Playing movie content")
                    // The coroutine runs on the main dispatcher. The lookup switches to IO inside
                    // getMovieStreamUrl, and the result comes back on the main thread before
                    // playContent and Toast run.
                    CoroutineScope(Dispatchers.Main).launch {
                        try {
                            // The MOVIE_URL extra is parsed as a numeric id. A non-numeric value
                            // throws NumberFormatException, which the catch below turns into a
                            // short toast.
                            val movieStreamUrl = getMovieStreamUrl(movieUrl.toLong())
                            Log.d("PlaybackVideoFragment", "Movie stream URL result: ${redactUrl(movieStreamUrl)}")
                            
                            if (!movieStreamUrl.isNullOrBlank()) {
                                Log.d("PlaybackVideoFragment", "Playing movie: ${redactUrl(movieStreamUrl)}")
                                playContent(movieStreamUrl, httpDataSourceFactory)
                            } else {
                                Log.e("PlaybackVideoFragment", "Failed to generate movie stream URL")
                                // The fallback message depends on the stored credential type; only
                                // "m3u" gets the playlist-specific text.
                                val sharedPreferences = requireContext().getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)
                                val credentialType = sharedPreferences.getString("type", null)
                                
                                val errorMessage = if (credentialType == "m3u") {
                                    "Movies are not available with M3U playlists. M3U playlists typically only include live TV channels."
                                } else {
                                    "Unable to play movie. Please check your IPTV credentials."
                                }
                                
                                // Uses the context captured at the top of initializePlayer, not a
                                // fresh requireContext call.
                                Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show()
                            }
                        } catch (e: Exception) {
                            Log.e("PlaybackVideoFragment", "Error in movie playback", e)
                            Toast.makeText(context, "Error playing movie: ${e.message}", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                !seriesUrl.isNullOrBlank() -> {
                    Log.d("PlaybackVideoFragment", "Playing series content")
                    CoroutineScope(Dispatchers.Main).launch {
                        try {
                            // SERIES_URL is parsed as a numeric id in the same way as the movie
                            // branch, with the same NumberFormatException path into the catch
                            // below.
                            val seriesStreamUrl = getSeriesStreamUrl(seriesUrl.toLong())
                            Log.d("PlaybackVideoFragment", "Series stream URL result: ${redactUrl(seriesStreamUrl)}")
                            
                            if (!seriesStreamUrl.isNullOrBlank()) {
                                Log.d("PlaybackVideoFragment", "Playing series: ${redactUrl(seriesStreamUrl)}")
                                playContent(seriesStreamUrl, httpDataSourceFactory)
                            } else {
                                Log.e("PlaybackVideoFragment", "Failed to generate series stream URL")
                                Toast.makeText(context, "Unable to play series. Please check your IPTV credentials.", Toast.LENGTH_LONG).show()
                            }
                        } catch (e: Exception) {
                            Log.e("PlaybackVideoFragment", "Error in series playback", e)
                            Toast.makeText(context, "Error playing series: ${e.message}", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // This catch covers building the player and the synchronous playContent calls; the
            // movie and series coroutines handle their own failures.
            Log.e("PlaybackVideoFragment", "Error initializing player", e)
            showErrorDialog("Player Initialization Error", "Failed to initialize video player: ${e.message}")
        }
    }

    /**
     * Precondition: initializePlayer has built the player. The method chooses a media source from
     * the URL text, sets it, prepares and starts playback, then swaps in a fresh listener bound to
     * this url and factory. Any exception while building or setting the source ends in the error
     * dialog.
     */
    private fun playContent(url: String, dataSourceFactory: DefaultHttpDataSource.Factory) {
        Log.d("PlaybackVideoFragment", "=== PLAYING CONTENT ===")
        Log.d("PlaybackVideoFragment", "URL: ${redactUrl(url)}")
        Log.d("PlaybackVideoFragment", "Player: $player")
        Log.d("PlaybackVideoFragment", "PlayerView: $playerView")
        Log.d("PlaybackVideoFragment", "Is first session: $isFirstPlaybackSession")
        Log.d("PlaybackVideoFragment", MemoryManager.getMemoryInfo())
        
        // Returns quietly when called after releasePlayer, for example by a late retry or by a
        // movie lookup that finishes after the player is gone.
        if (!isPlayerInitialized || player == null) {
            Log.e("PlaybackVideoFragment", "Player not initialized")
            return
        }

        try {
            // The MediaItem carries only the URI, so the source factories below decide the
            // container format.
            val mediaItem = MediaItem.fromUri(Uri.parse(url))
            Log.d("PlaybackVideoFragment", "MediaItem created: $mediaItem")
            
            // Use appropriate MediaSource based on URL type for streaming
            val mediaSource: BaseMediaSource = when {
                url.contains(".m3u8") || url.contains("hls") -> {
                    // HLS streaming source (ideal for IPTV)
                    Log.d("PlaybackVideoFragment", "Using HLS MediaSource for streaming")
                    HlsMediaSource.Factory(dataSourceFactory)
                        .setAllowChunklessPreparation(true)
                        .createMediaSource(mediaItem)
                }
                // Reached only when no HLS marker matched; "dash" anywhere in the URL is enough,
                // just like ".mpd".
                url.contains(".mpd") || url.contains("dash") -> {
                    // DASH streaming source
                    Log.d("PlaybackVideoFragment", "Using DASH MediaSource for streaming")
                    DashMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(mediaItem)
                }
                else -> {
                    // Fallback to progressive source
                    Log.d("PlaybackVideoFragment", "Using Progressive MediaSource (fallback)")
                    // Every other URL lands here. A series URL built as host/series/user/pass/id
                    // uses this source unless its host or credentials happen to contain one of the
                    // substrings above.
                    ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
                }
            }
            
            Log.d("PlaybackVideoFragment", "MediaSource created: ${mediaSource::class.java.simpleName}")

            // The order is set source, prepare, then play. The memory loops test
            // player.isPlaying before their first delay, so they start once playback does.
            player?.apply {
                // setMediaSource replaces whatever source the player held, so retries need no
                // separate clear here.
                setMediaSource(mediaSource)
                Log.d("PlaybackVideoFragment", "MediaSource set to player")
                prepare()
                Log.d("PlaybackVideoFragment", "Player prepare() called")
                playWhenReady = true
                Log.d("PlaybackVideoFragment", "Player playWhenReady set to true")

                // Removes the previous listener first, so repeated retries keep a single listener
                // instead of stacking callbacks that would each retry. Each new listener captures
                // this call's url and factory for its own retry.
                playerListener?.let { removeListener(it) }
                addListener(object : Player.Listener {
                    override fun onPlaybackStateChanged(state: Int) {
                        // Used only for the log text below; any state outside the four constants
                        // logs as UNKNOWN.
                        val stateString = when (state) {
                            Player.STATE_IDLE -> "IDLE"
                            Player.STATE_BUFFERING -> "BUFFERING"
                            Player.STATE_READY -> "READY"
                            Player.STATE_ENDED -> "ENDED"
                            else -> "UNKNOWN"
                        }
                        Log.d("PlaybackVideoFragment", "=== PLAYBACK STATE CHANGED ===")
                        Log.d("PlaybackVideoFragment", "State: $stateString")
                        Log.d("PlaybackVideoFragment", "Session duration: ${(System.currentTimeMillis() - sessionStartTime) / 1000 / 60} minutes")
                        Log.d("PlaybackVideoFragment", "Is first session: $isFirstPlaybackSession")
                        Log.d("PlaybackVideoFragment", MemoryManager.getMemoryInfo())
                        // Reaching READY counts as a successful start, so the retry budget counts
                        // only failures since the last READY.
                        if (state == Player.STATE_READY) {
                            retryCount = 0
                            Log.d("PlaybackVideoFragment", "Playback ready - retry count reset")
                        }
                    }

                    override fun onPositionDiscontinuity(
                        oldPosition: Player.PositionInfo,
                        newPosition: Player.PositionInfo,
                        reason: Int
                    ) {
                        // Stores the position after a seek or other jump so the tracked position
                        // stays current between the 30-second samples.
                        lastPlaybackPosition = newPosition.positionMs
                        Log.d("PlaybackVideoFragment", "=== POSITION DISCONTINUITY ===")
                        Log.d("PlaybackVideoFragment", "Old position: ${oldPosition.positionMs / 1000 / 60} minutes")
                        Log.d("PlaybackVideoFragment", "New position: ${newPosition.positionMs / 1000 / 60} minutes")
                        Log.d("PlaybackVideoFragment", "Session duration: ${(System.currentTimeMillis() - sessionStartTime) / 1000 / 60} minutes")
                        Log.d("PlaybackVideoFragment", "Is first session: $isFirstPlaybackSession")
                        Log.d("PlaybackVideoFragment", MemoryManager.getMemoryInfo())
                    }

                    // All the message checks here are case-sensitive substring tests. A message
                    // with "BufferPool" triggers the buffer-pool cleanup and also counts as
                    // retryable, while "Surface" with a capital S matches neither check in this
                    // block. An error with a null message skips the cleanup, fails
                    // shouldRetryError and goes straight to handlePlaybackError.
                    override fun onPlayerError(error: PlaybackException) {
                        Log.e("PlaybackVideoFragment", "=== PLAYER ERROR ===")
                        Log.e("PlaybackVideoFragment", "Error: ${error.message}")
                        Log.e("PlaybackVideoFragment", "Error cause: ${error.cause}")
                        Log.d("PlaybackVideoFragment", "Session duration: ${(System.currentTimeMillis() - sessionStartTime) / 1000 / 60} minutes")
                        Log.d("PlaybackVideoFragment", "Is first session: $isFirstPlaybackSession")
                        Log.d("PlaybackVideoFragment", MemoryManager.getMemoryInfo())
                        
                        // Handle surface-related errors specifically
                        if (error.message?.contains("surface") == true || 
                            error.message?.contains("BufferPool") == true) {
                            Log.w("PlaybackVideoFragment", "Surface/Buffer issue detected, attempting recovery")
                            // Force recreation of surface resources
                            MemoryManager.cleanupBufferPool()
                        }
                        
                        // With maxRetries 3, retries run as attempts 1, 2 and 3; a fourth
                        // consecutive retryable error with no READY in between goes to
                        // handlePlaybackError.
                        if (retryCount < maxRetries && shouldRetryError(error)) {
                            retryCount++
                            Log.d("PlaybackVideoFragment", "Retrying playback (attempt $retryCount/$maxRetries)")
                            // Retry on the main thread
                            CoroutineScope(Dispatchers.Main).launch {
                                // Launched as a separate coroutine so the stop and replay do not
                                // run inside this listener callback; it waits 2 seconds first.
                                retryPlaybackAfterDelay(url, dataSourceFactory)
                            }
                        } else {
                            // Shows a dialog chosen from the error message. Its buttons can finish
                            // the activity, rebuild the player or restart the app.
                            handlePlaybackError(error)
                        }
                    }

                    override fun onIsLoadingChanged(isLoading: Boolean) {
                        Log.d("PlaybackVideoFragment", "=== LOADING STATE CHANGED ===")
                        Log.d("PlaybackVideoFragment", "Loading: $isLoading")
                        Log.d("PlaybackVideoFragment", "Session duration: ${(System.currentTimeMillis() - sessionStartTime) / 1000 / 60} minutes")
                        Log.d("PlaybackVideoFragment", "Is first session: $isFirstPlaybackSession")
                        Log.d("PlaybackVideoFragment", MemoryManager.getMemoryInfo())
                    }

                    // Fires on every start and stop of actual playback, including after buffering
                    // or a pause. On each start, the keep-alive and periodic-cleanup loops cancel
                    // their earlier copy, while position tracking and memory monitoring are
                    // launched afresh. Every loop ends at its next isPlaying check once playback
                    // stops.
                    override fun onIsPlayingChanged(isPlaying: Boolean) {
                        Log.d("PlaybackVideoFragment", "=== PLAYING STATE CHANGED ===")
                        Log.d("PlaybackVideoFragment", "Playing: $isPlaying")
                        val sessionDurationMinutes = (System.currentTimeMillis() - sessionStartTime) / 1000 / 60
                        Log.d("PlaybackVideoFragment", "Session duration: $sessionDurationMinutes minutes")
                        Log.d("PlaybackVideoFragment", "Is first session: $isFirstPlaybackSession")
                        Log.d("PlaybackVideoFragment", MemoryManager.getMemoryInfo())
                        
                        // Update playback state tracking
                        if (isPlaying) {
                            // Playback started - set critical state and acquire locks
                            isInCriticalPlaybackState = true
                            Log.d("PlaybackVideoFragment", "Critical playback state: ENABLED")
                            // The lock is taken before the loops start, so the keep-alive loop has
                            // a lock to refresh on its first pass.
                            acquireWakeLock()
                            startKeepAliveJob()
                            startPositionTracking()
                            // Start periodic cleanup for memory management
                            startPeriodicCleanup()
                            // Start memory monitoring
                            startMemoryMonitoring()
                            
                            // Mark first session as completed on successful playback
                            if (isFirstPlaybackSession) {
                                // Runs only once per fragment instance, because the flag is never
                                // set back to true.
                                isFirstPlaybackSession = false
                                Log.d("PlaybackVideoFragment", "=== FIRST SESSION COMPLETED ===")
                                Log.d("PlaybackVideoFragment", "Session duration: ${(System.currentTimeMillis() - sessionStartTime) / 1000 / 60} minutes")
                                Log.d("PlaybackVideoFragment", MemoryManager.getMemoryInfo())
                            }
                        } else {
                            // Playback paused/stopped - release locks
                            isInCriticalPlaybackState = false
                            Log.d("PlaybackVideoFragment", "Critical playback state: DISABLED")
                            // Only the keep-alive job and the wake lock are stopped here. The
                            // other three loops stop themselves at their next wake-up, because
                            // player.isPlaying is then false.
                            stopKeepAliveJob()
                            releaseWakeLock()
                        }
                    }
                }.also { playerListener = it })
            }
        } catch (e: Exception) {
            // Errors thrown while creating or setting the source land here. Errors raised later
            // during playback arrive through onPlayerError instead.
            Log.e("PlaybackVideoFragment", "Error in playContent", e)
            showErrorDialog("Playback Error", "Failed to start playback: ${e.message}")
        }
    }

    // Periodic memory cleanup during long sessions
    private fun startPeriodicCleanup() {
        // The loop checks isPlaying before each 120-second delay, so the first cleanup comes two
        // minutes after playback starts. The loop exits at the first check after playback has
        // stopped.
        periodicCleanupJob?.cancel()
        periodicCleanupJob = CoroutineScope(Dispatchers.Main).launch {
            while (player?.isPlaying == true) {
                delay(120000) // Every 2 minutes
                try {
                    Log.d("PlaybackVideoFragment", "=== PERIODIC CLEANUP ===")
                    Log.d("PlaybackVideoFragment", "Session duration: ${(System.currentTimeMillis() - sessionStartTime) / 1000 / 60} minutes")
                    Log.d("PlaybackVideoFragment", "Is first session: $isFirstPlaybackSession")
                    Log.d("PlaybackVideoFragment", MemoryManager.getMemoryInfo())
                    MemoryManager.cleanupMemory()
                    // More aggressive cleanup if memory pressure is detected
                    if (MemoryManager.isMemoryPressure()) {
                        Log.w("PlaybackVideoFragment", "=== MEMORY PRESSURE DETECTED ===")
                        Log.w("PlaybackVideoFragment", "Session duration: ${(System.currentTimeMillis() - sessionStartTime) / 1000 / 60} minutes")
                        Log.w("PlaybackVideoFragment", "Is first session: $isFirstPlaybackSession")
                        Log.w("PlaybackVideoFragment", MemoryManager.getMemoryInfo())
                        MemoryManager.cleanupBufferPool()
                    }
                } catch (e: Exception) {
                    Log.e("PlaybackVideoFragment", "Error during periodic cleanup", e)
                }
            }
        }
    }

    // Memory monitoring while playing
    private fun startMemoryMonitoring() {
        // No Job is kept for this loop; it ends only when its isPlaying check fails after a
        // 30-second delay.
        CoroutineScope(Dispatchers.Main).launch {
            while (player?.isPlaying == true) {
                delay(30000) // Check every 30 seconds
                try {
                    val runtime = Runtime.getRuntime()
                    val usedMemory = runtime.totalMemory() - runtime.freeMemory()
                    val maxMemory = runtime.maxMemory()
                    // Integer percent of the heap limit. With a 512 MB limit, 410 MB used gives
                    // 80, so nothing runs; 420 MB gives 82, so the first cleanup runs; 470 MB
                    // gives 91, so both blocks run.
                    val memoryPercent = usedMemory * 100 / maxMemory
                    
                    Log.d("PlaybackVideoFragment", "=== MEMORY MONITORING ===")
                    Log.d("PlaybackVideoFragment", "Memory usage: $memoryPercent% (${usedMemory / 1024 / 1024}MB / ${maxMemory / 1024 / 1024}MB)")
                    
                    if (memoryPercent > 80) {
                        Log.w("PlaybackVideoFragment", "High memory usage detected, performing cleanup")
                        MemoryManager.cleanupMemory()
                        MemoryManager.cleanupBufferPool()
                    }
                    
                    if (memoryPercent > 90) {
                        Log.w("PlaybackVideoFragment", "Very high memory usage detected, forcing GC")
                        // These calls only ask the runtime to collect and finalize; the runtime
                        // decides if and when that happens.
                        System.gc()
                        System.runFinalization()
                        System.gc()
                    }
                } catch (e: Exception) {
                    Log.e("PlaybackVideoFragment", "Error during memory monitoring", e)
                }
            }
        }
    }

    /**
     * Case-sensitive substring tests on the message. A null or empty message yields false, so no
     * retry. "buffer" in lower case does not match "BufferPool", which is why that word is listed
     * on its own.
     */
    private fun shouldRetryError(error: PlaybackException): Boolean {
        val errorMessage = error.message ?: ""
        return errorMessage.contains("network") || 
               errorMessage.contains("connection") || 
               errorMessage.contains("timeout") ||
               errorMessage.contains("buffer") ||
               errorMessage.contains("BufferPool") ||
               errorMessage.contains("SurfaceUtils")
    }

    /**
     * Public entry that stops and clears the current player, then replays the same URL through
     * playContent, which installs a new listener. Failures in playContent are handled inside it,
     * so this catch mainly covers the stop and clear calls and the memory cleanup.
     */
    fun retryPlayback(url: String, dataSourceFactory: DefaultHttpDataSource.Factory) {
        try {
            Log.d("PlaybackVideoFragment", "Retrying playback for URL: ${redactUrl(url)}")
            MemoryManager.cleanupMemory()
            
            // Stop and clear the player before replaying
            player?.stop()
            player?.clearMediaItems()
            
            playContent(url, dataSourceFactory)
        } catch (e: Exception) {
            Log.e("PlaybackVideoFragment", "Error during retry", e)
            showErrorDialog("Retry Failed", "Failed to retry playback: ${e.message}\n\nPlease try a different video or restart the app.")
        }
    }

    /**
     * Samples the position every 30 s while playing. Because session minutes are whole numbers,
     * the extra warnings cover 14:00 to 16:59 after onViewCreated, which is about six samples.
     */
    private fun startPositionTracking() {
        CoroutineScope(Dispatchers.Main).launch {
            while (player?.isPlaying == true) {
                delay(30000) // Track every 30 seconds
                // Falls back to 0 if the player was released during the delay.
                lastPlaybackPosition = player?.currentPosition ?: 0L
                val sessionDuration = System.currentTimeMillis() - sessionStartTime
                val sessionMinutes = sessionDuration / 1000 / 60
                Log.d("PlaybackVideoFragment", "=== POSITION TRACKING ===")
                Log.d("PlaybackVideoFragment", "Playback duration: ${lastPlaybackPosition / 1000 / 60} minutes")
                Log.d("PlaybackVideoFragment", "Session duration: $sessionMinutes minutes")
                Log.d("PlaybackVideoFragment", "Is first session: $isFirstPlaybackSession")
                Log.d("PlaybackVideoFragment", MemoryManager.getMemoryInfo())
                
                // Extra monitoring around the 15-minute mark
                if (sessionMinutes in 14..16) {
                    Log.w("PlaybackVideoFragment", "=== 15-MINUTE MARK MONITORING ===")
                    Log.w("PlaybackVideoFragment", "Session duration: $sessionMinutes minutes")
                    Log.w("PlaybackVideoFragment", "Is first session: $isFirstPlaybackSession")
                    Log.w("PlaybackVideoFragment", MemoryManager.getMemoryInfo())
                }
            }
        }
    }

    // Resolves the movie stream URL off the main thread
    private suspend fun getMovieStreamUrl(movieId: Long): String? {
        // Runs the lookup on the IO dispatcher and returns its result unchanged to the caller's
        // main-thread coroutine.
        return withContext(Dispatchers.IO) {
            fetchMovieStreamUrl(movieId)
        }
    }

    // Builds the series stream URL from Xtream credentials; M3U yields no URL
    private suspend fun getSeriesStreamUrl(seriesId: Long): String? {
        return withContext(Dispatchers.IO) {
            try {
                // requireContext throws if the fragment is detached when the IO work runs; the
                // catch below turns that into null.
                val context = requireContext()
                val db = AppDatabase.getDatabase(context)
                val seriesDao = db.seriesDao()
                
                seriesDao.getSeriesById(seriesId)
                
                val sharedPreferences = context.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)
                val credentialType = sharedPreferences.getString("type", null)
                
                if (credentialType == "xtream") {
                    // Xtream credentials - construct series stream URL
                    val host = sharedPreferences.getString("host", null)
                    val username = sharedPreferences.getString("username", null)
                    val password = sharedPreferences.getString("password", null)
                    
                    if (!host.isNullOrBlank() && !username.isNullOrBlank() && !password.isNullOrBlank()) {
                        val baseUrl = host.trimEnd('/')
                        val seriesStreamUrl = "$baseUrl/series/$username/$password/$seriesId"
                        return@withContext seriesStreamUrl
                    }
                } else if (credentialType == "m3u") {
                    // M3U playlists have no series stream support
                    return@withContext null
                }
                
                return@withContext null
            } catch (e: Exception) {
                Log.e("PlaybackVideoFragment", "Error getting series stream URL", e)
                return@withContext null
            }
        }
    }
    
    /**
     * The first matching branch wins, so the order matters. A message containing both "network"
     * and "buffer" shows the buffer dialog. The cause text is only logged, never matched.
     */
    private fun handlePlaybackError(error: PlaybackException) {
        val errorMessage = error.message ?: ""
        val errorCause = error.cause?.message ?: ""
        
        Log.e("PlaybackVideoFragment", "Handling playback error: $errorMessage")
        Log.e("PlaybackVideoFragment", "Error cause: $errorCause")
        Log.d("PlaybackVideoFragment", MemoryManager.getMemoryInfo())
        
        when {
            // Handle surface-related errors specifically
            errorMessage.contains("buffer") || 
            errorMessage.contains("surface") ||
            errorMessage.contains("BufferPool") ||
            errorMessage.contains("SurfaceUtils") -> {
                // Runs the same cleanup as the retry path before asking the user to choose.
                Log.w("PlaybackVideoFragment", "Buffer pool issue detected, attempting cleanup")
                MemoryManager.cleanupBufferPool()
                showErrorDialog(
                    "Video Buffer Error", 
                    "The video player encountered a buffer management issue.\n\n" +
                    "Solutions:\n" +
                    "• Restart the app\n" +
                    "• Try a different episode/movie\n" +
                    "• Check if your device has enough memory\n" +
                    "• Contact your IPTV provider for alternative streams\n\n" +
                    "Error: $errorMessage"
                )
            }
            // Matched as plain substrings of the message, so any of these four strings anywhere in
            // it selects this dialog.
            errorMessage.contains("HEVC") || 
            errorMessage.contains("hvc1") || 
            errorMessage.contains("NO_EXCEEDS_CAPABILITIES") ||
            errorMessage.contains("3840") -> {
                showErrorDialog(
                    "Video Format Not Supported",
                    "This video is in 4K HEVC format which your device cannot play.\n\n" +
                    "Solutions:\n" +
                    "• Try a different movie/show\n" +
                    "• Contact your IPTV provider for lower resolution options\n" +
                    "• Check if your device supports HEVC/4K playback\n\n" +
                    "Error: $errorMessage"
                )
            }
            // Reached for network words only when no buffer, surface or format marker matched
            // above.
            errorMessage.contains("network") || 
            errorMessage.contains("connection") || 
            errorMessage.contains("timeout") -> {
                showErrorDialog(
                    "Network Error",
                    "Unable to connect to the video stream.\n\n" +
                    "Solutions:\n" +
                    "• Check your internet connection\n" +
                    "• Verify your IPTV credentials\n" +
                    "• Try again in a few moments\n\n" +
                    "Error: $errorMessage"
                )
            }
            // Codec words are checked after the network words, so a message mentioning both a
            // timeout and a decoder shows the network dialog.
            errorMessage.contains("codec") || 
            errorMessage.contains("decoder") || 
            errorMessage.contains("MediaCodec") -> {
                showErrorDialog(
                    "Video Codec Not Supported",
                    "Your device cannot decode this video format.\n\n" +
                    "Solutions:\n" +
                    "• Try a different movie/show\n" +
                    "• Contact your IPTV provider for compatible formats\n" +
                    "• Check device video codec support\n\n" +
                    "Error: $errorMessage"
                )
            }
            else -> {
                showErrorDialog(
                    "Playback Error",
                    "Unable to play this content.\n\n" +
                    "Possible solutions:\n" +
                    "• Try a different movie/show\n" +
                    "• Check your IPTV credentials\n" +
                    "• Verify your internet connection\n" +
                    "• Contact your IPTV provider\n\n" +
                    "Error: $errorMessage"
                )
            }
        }
    }

    /**
     * The dialog cannot be cancelled, so one of its three buttons decides what happens next. OK
     * finishes the activity, Try Again rebuilds the player from the same intent, and Restart App
     * relaunches the package. If building or showing the dialog throws, a toast shows the title
     * and the first line of the message, and the activity finishes.
     */
    private fun showErrorDialog(title: String, message: String) {
        try {
            AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK") { _, _ -> 
                    activity?.finish() 
                }
                .setNegativeButton("Try Again") { _, _ ->
                    retryCount = 0
                    // initializePlayer calls releasePlayer again; releasePlayer accepts an already
                    // null player, so the double call changes nothing.
                    releasePlayer()
                    initializePlayer()
                }
                .setNeutralButton("Restart App") { _, _ ->
                    // Restart the entire app
                    val intent = requireContext().packageManager.getLaunchIntentForPackage(requireContext().packageName)
                    // CLEAR_TOP together with NEW_TASK starts the launcher activity from this
                    // context; this activity then finishes.
                    intent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    intent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                    activity?.finish()
                }
                .setCancelable(false)
                .show()
        } catch (e: Exception) {
            // Fallback if dialog fails
            Toast.makeText(requireContext(), "$title: ${message.split("\n").first()}", Toast.LENGTH_LONG).show()
            activity?.finish()
        }
    }

    /**
     * The player keeps playing through onPause only while it is playing and the session is long;
     * in that case the keep-on flag is re-applied. Otherwise the flag is cleared and the player is
     * paused.
     */
    override fun onPause() {
        super.onPause()
        Log.d("PlaybackVideoFragment", "=== ONPAUSE ===")
        Log.d("PlaybackVideoFragment", "Session duration: ${(System.currentTimeMillis() - sessionStartTime) / 1000 / 60} minutes")
        Log.d("PlaybackVideoFragment", "Is first session: $isFirstPlaybackSession")
        Log.d("PlaybackVideoFragment", "Critical playback state: $isInCriticalPlaybackState")
        Log.d("PlaybackVideoFragment", MemoryManager.getMemoryInfo())
        
        // For long sessions in critical state, never pause player
        if (isLongSession() && isInCriticalPlaybackState) {
            Log.d("PlaybackVideoFragment", "Long session in critical state: onPause() - NOT pausing player")
            // Just ensure screen stays on
            activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            // Only pause for non-critical sessions
            Log.d("PlaybackVideoFragment", "Short session or not critical: onPause() - pausing player")
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            try {
                player?.pause()
            } catch (e: Exception) {
                Log.e("PlaybackVideoFragment", "Error pausing player", e)
            }
        }
    }

    /**
     * Rebuilds the player only after a release has left both markers cleared. An existing paused
     * player is not restarted here.
     */
    override fun onResume() {
        super.onResume()
        Log.d("PlaybackVideoFragment", "=== ONRESUME ===")
        Log.d("PlaybackVideoFragment", "Session duration: ${(System.currentTimeMillis() - sessionStartTime) / 1000 / 60} minutes")
        Log.d("PlaybackVideoFragment", "Is first session: $isFirstPlaybackSession")
        Log.d("PlaybackVideoFragment", MemoryManager.getMemoryInfo())
        if (!isPlayerInitialized && player == null) {
            Log.d("PlaybackVideoFragment", "Reinitializing player on resume")
            initializePlayer()
        }
    }

    /**
     * The pause-only branch is always taken while isLongSession returns true, so the player and
     * its media survive onStop. The player is released only when both conditions are false.
     */
    override fun onStop() {
        super.onStop()
        Log.d("PlaybackVideoFragment", "=== ONSTOP ===")
        Log.d("PlaybackVideoFragment", "Session duration: ${(System.currentTimeMillis() - sessionStartTime) / 1000 / 60} minutes")
        Log.d("PlaybackVideoFragment", "Is first session: $isFirstPlaybackSession")
        Log.d("PlaybackVideoFragment", "Critical playback state: $isInCriticalPlaybackState")
        Log.d("PlaybackVideoFragment", MemoryManager.getMemoryInfo())
        
        // Keep the player for long sessions or critical state; only pause it
        if (isLongSession() || isInCriticalPlaybackState) {
            Log.d("PlaybackVideoFragment", "Long session or critical state: onStop() - NOT releasing player, only pausing")
            player?.pause()
        } else {
            Log.d("PlaybackVideoFragment", "Short session and not critical: onStop() - releasing player")
            releasePlayer()
        }
    }

    /**
     * Releases the wake lock and the keep-on flag before the player. playerView is nulled because
     * the PlayerView belonged to the view hierarchy that is being destroyed.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        Log.d("PlaybackVideoFragment", "=== ONDESTROYVIEW ===")
        Log.d("PlaybackVideoFragment", "Session duration: ${(System.currentTimeMillis() - sessionStartTime) / 1000 / 60} minutes")
        Log.d("PlaybackVideoFragment", "Is first session: $isFirstPlaybackSession")
        Log.d("PlaybackVideoFragment", MemoryManager.getMemoryInfo())
        // Release wake lock and clear keep-on flag
        releaseWakeLock()
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        releasePlayer()
        playerView = null
    }

    /**
     * Computes heap use in the same way as the memory monitor. A value under 20 percent is only
     * logged as a likely false alarm and does not change what happens next.
     */
    override fun onLowMemory() {
        super.onLowMemory()
        Log.w("PlaybackVideoFragment", "=== ONLOWMEMORY ===")
        Log.w("PlaybackVideoFragment", "Session duration: ${(System.currentTimeMillis() - sessionStartTime) / 1000 / 60} minutes")
        Log.w("PlaybackVideoFragment", "Is first session: $isFirstPlaybackSession")
        Log.w("PlaybackVideoFragment", "Player state: ${if (player?.isPlaying == true) "PLAYING" else "PAUSED/STOPPED"}")
        Log.w("PlaybackVideoFragment", "Player initialized: $isPlayerInitialized")
        Log.w("PlaybackVideoFragment", "Critical playback state: $isInCriticalPlaybackState")
        Log.w("PlaybackVideoFragment", MemoryManager.getMemoryInfo())
        
        // Check if this is a false positive
        val runtime = Runtime.getRuntime()
        val memoryPercent = ((runtime.totalMemory() - runtime.freeMemory()) * 100 / runtime.maxMemory())
        if (memoryPercent < 20) {
            Log.w("PlaybackVideoFragment", "WARNING: onLowMemory() called with only $memoryPercent% memory usage - possible false positive")
        }
        
        // Because isLongSession returns true, this release branch is not taken; the cleanup calls
        // below run instead.
        if (!isLongSession() && !isInCriticalPlaybackState) {
            Log.w("PlaybackVideoFragment", "Short session: onLowMemory() - releasing player resources")
            releasePlayer()
        } else {
            Log.w("PlaybackVideoFragment", "Long session or critical state: onLowMemory() - NOT releasing player, only cleaning memory")
            MemoryManager.cleanupMemory()
            MemoryManager.cleanupBufferPool()
        }
    }

    /**
     * Cancels the periodic-cleanup and keep-alive jobs, stops, clears and releases the player, and
     * then resets every marker that playContent and onResume check. Any exception is only logged.
     */
    private fun releasePlayer() {
        try {
            periodicCleanupJob?.cancel()
            periodicCleanupJob = null
            stopKeepAliveJob() // Stop keep-alive
            player?.apply {
                stop()  // Stop playback
                clearMediaItems()  // Clear media items
                release()  // Release player
            }
            // With player null and the flag false, playContent refuses to run, and onResume will
            // build a new player.
            player = null
            isPlayerInitialized = false
            retryCount = 0
            Log.d("PlaybackVideoFragment", "Player released successfully")
        } catch (e: Exception) {
            Log.e("PlaybackVideoFragment", "Error releasing player", e)
        }
    }
}
