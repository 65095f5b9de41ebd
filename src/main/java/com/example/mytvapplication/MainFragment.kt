/*
 * Shows the channel list as a leanback browse screen: one row per channel group, one card per
 * channel, group icons on the row headers, and a background image that follows the selected card.
 * When the host activity is created, the background, headers and a loading overlay are set up,
 * then a coroutine fetches channels on an IO thread under a two-minute limit. A non-empty result
 * becomes the rows adapter, while an empty result or any failure sends the user to SetupActivity.
 * Each selection records the current row and item and restarts a 300 ms timer, whose task posts
 * the background update back through a handler. Clicking a card opens PlaybackActivity, and a
 * menu, info or held select key offers adding the channel to favorites.
 */
package com.example.mytvapplication

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.leanback.app.BackgroundManager
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.SimpleTarget

import java.util.Timer
import java.util.TimerTask

import kotlin.properties.Delegates

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class MainFragment : BrowseSupportFragment() {

    /**
     * Holds at most one pending background-update timer; each selection cancels and replaces it,
     * updateBackground cancels it after starting its load, and onDestroy cancels it so no task
     * fires later.
     */
    private var mBackgroundTimer: Timer? = null
    /**
     * Logo URL of the most recently selected channel; the timer task reads it only when it fires,
     * so only the last selection within the delay decides the background.
     */
    private var mBackgroundUri: String? = null
    /**
     * Set in prepareBackgroundManager and cleared in onDestroy; background loads that finish after
     * that find null and change nothing.
     */
    internal var mBackgroundManager: BackgroundManager? = null
    private var mDefaultBackground: Drawable? = null
    /**
     * Filled once in prepareBackgroundManager and read by updateBackground; an exception there
     * before the assignment leaves it uninitialized, and any later background update then throws.
     */
    private lateinit var mMetrics: DisplayMetrics
    /**
     * Bound to the looper of the thread that constructs the fragment; constructing it on a thread
     * without a looper throws here. Timer tasks, header icon patches and header visibility work
     * all run through it.
     */
    private val mHandler = Handler(Looper.myLooper()!!)

    /**
     * Index of the selected row within currentAdapter, kept by ItemViewSelectedListener and used
     * by focusOnCurrentHeader; it starts at 0 and keeps its old value when the selected row is not
     * found.
     */
    private var currentRowIndex: Int = 0
    /**
     * Position of the selected item within its row's adapter, found by equality; it keeps its
     * previous value when the item is not found in the row.
     */
    var currentItemIndex: Int = 0

    // Adapter and channel data
    private var currentAdapter: ArrayObjectAdapter? = null
    /**
     * Replaced whole after each fetch, including an empty one; empty until the first fetch
     * returns.
     */
    private var allChannels: List<Channel> = emptyList()
    
    // Loading overlay
    private var loadingOverlay: FrameLayout? = null
    /**
     * Spinner inside loadingOverlay; both stay null when the root view is not a FrameLayout, and
     * showLoading then does nothing.
     */
    private var progressBar: ProgressBar? = null

    /**
     * The order matters: the overlay must exist before loadChannels shows it, and the header
     * visibility work is posted so it runs on a later turn of the handler's looper, after this
     * method returns.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        Log.i(TAG, "onCreate")
        super.onActivityCreated(savedInstanceState)

        prepareBackgroundManager()
        setupUIElements()
        setupLoadingOverlay()
        loadChannels()
        setupEventListeners()
        
        // Ensure headers become visible when fragment is created
        ensureHeadersVisibility()
    }

    /**
     * Cancels the pending background timer and drops the BackgroundManager before clearing Glide's
     * caches: the memory cache on the calling thread, the disk cache on a new thread because Glide
     * does not allow clearing it on the main thread.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy: $mBackgroundTimer")
        mBackgroundTimer?.cancel()
        mBackgroundManager = null
        
        // Clear Glide caches
        try {
            // requireContext throws once the fragment is detached, so cache clearing is skipped
            // unless it is still added.
            if (isAdded) {
                val context = requireContext()
                Glide.get(context).clearMemory()
                Thread {
                    try {
                        Glide.get(context).clearDiskCache()
                    } catch (e: Exception) {
                        Log.w(TAG, "Error clearing Glide disk cache", e)
                    }
                }.start()
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error clearing Glide memory cache", e)
        }
    }

    private fun prepareBackgroundManager() {
        try {
            mBackgroundManager = BackgroundManager.getInstance(activity)
            // getInstance returns the activity's existing manager, and attaching it a second time
            // throws IllegalStateException; that case is logged and setup continues.
            try {
                mBackgroundManager?.attach(activity!!.window)
            } catch (e: IllegalStateException) {
                Log.d(TAG, "BackgroundManager already attached, continuing")
            }
            mDefaultBackground = ContextCompat.getDrawable(requireActivity(), R.drawable.default_background)
            mMetrics = DisplayMetrics()
            activity!!.windowManager.defaultDisplay.getMetrics(mMetrics)
            // Starts with plain black until the first selected logo loads. Any other exception in
            // this block is logged and skips the remaining steps, which can leave
            // mDefaultBackground and mMetrics unset.
            mBackgroundManager!!.setDrawable(ContextCompat.getDrawable(activity!!, R.color.black))
        } catch (e: Exception) {
            Log.e(TAG, "Error preparing BackgroundManager", e)
        }
    }

    /**
     * Enables the headers column, lets Back toggle between headers and rows, and applies the
     * fastlane color as the brand color.
     */
    private fun setupUIElements() {
        title = getString(R.string.browse_title)
        headersState = BrowseSupportFragment.HEADERS_ENABLED
        isHeadersTransitionOnBackEnabled = true
        setBrandColor(ContextCompat.getColor(activity!!, R.color.fastlane_background))
        
        // Ensure headers are visible by default
        isHeadersTransitionOnBackEnabled = true
        headersState = BrowseSupportFragment.HEADERS_ENABLED
    }
    
    /**
     * Lays a translucent black layer with a centered 200 by 200 pixel white spinner over the
     * fragment's root view; a root that is not a FrameLayout skips the overlay. It is shown at
     * once and stays until showLoading(false).
     */
    private fun setupLoadingOverlay() {
        // Get the main view and create loading overlay
        val rootView = view as? FrameLayout ?: return
        
        loadingOverlay = FrameLayout(requireContext()).apply {
            progressBar = ProgressBar(requireContext()).apply {
                // SRC_IN keeps the spinner's shape and replaces its colors with white so it shows
                // on the dark layer.
                indeterminateDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
                layoutParams = FrameLayout.LayoutParams(200, 200).apply {
                    gravity = Gravity.CENTER
                }
            }
            addView(progressBar)
            setBackgroundColor(Color.parseColor("#88000000")) // Semi-transparent black
        }
        
        // Added last so it draws above the browse content.
        rootView.addView(loadingOverlay)
        loadingOverlay!!.visibility = View.VISIBLE
    }
    
    private fun showLoading(show: Boolean) {
        loadingOverlay?.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Shows the overlay, fetches channels from ChannelList on an IO thread, then back on the main
     * thread either builds the rows or, for an empty list, a timeout or any exception, hides the
     * overlay, shows a long toast and opens SetupActivity.
     */
    private fun loadChannels() {
        Log.d(TAG, "=== MAINFRAGMENT: STARTING CHANNEL LOAD ===")
        
        // Show loading immediately
        showLoading(true)
        
        // This scope is created here and cancelled nowhere in this class, so the fetch runs until
        // it returns or times out even if the fragment is destroyed; the activity null checks
        // below then stop the toast and navigation.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                Log.d(TAG, "MAINFRAGMENT: Launching background fetch...")
                // The 120000 ms limit covers the whole IO block; when it passes, withTimeout
                // throws TimeoutCancellationException, which the catch turns into the timed-out
                // message. requireContext inside runs on the IO thread and throws if the fragment
                // has detached by then, which also lands in the catch.
                val channels = withTimeout(120000) { // 2 minutes total timeout
                    withContext(Dispatchers.IO) {
                        Log.d(TAG, "MAINFRAGMENT: Background fetch started")
                        val result = ChannelList.fetchChannels(requireContext())
                        Log.d(TAG, "MAINFRAGMENT: Background fetch completed: ${result.size} channels")
                        result
                    }
                }
                
                Log.d(TAG, "MAINFRAGMENT: Channels loaded: ${channels.size}")
                allChannels = channels
                
                // Hide loading overlay before displaying
                showLoading(false)
                
                // An empty result is treated like a failure: the user gets a toast and is sent to
                // SetupActivity. A fragment that has left its activity meanwhile does nothing.
                if (allChannels.isEmpty()) {
                    Log.w(TAG, "MAINFRAGMENT: No channels loaded, showing error toast and launching setup")
                    Toast.makeText(
                        activity ?: return@launch,
                        "Failed to load channels. Please check your IPTV credentials or network.",
                        Toast.LENGTH_LONG
                    ).show()
                    
                    // Launch the setup activity
                    val intent = Intent(activity, SetupActivity::class.java)
                    // SetupActivity starts on top of the current activity; nothing here finishes
                    // it.
                    startActivity(intent)
                } else {
                    Log.d(TAG, "MAINFRAGMENT: Displaying ${allChannels.size} channels")
                    // Each call builds and installs a whole new rows adapter.
                    displayChannels(allChannels)
                    // Ensure loading overlay is hidden after displaying
                    showLoading(false)
                }
            } catch (e: Exception) {
                Log.e(TAG, "MAINFRAGMENT: Error loading channels", e)
                showLoading(false)
                // TimeoutCancellationException gets its own message; every other exception shows
                // its message text.
                val errorMessage = if (e is TimeoutCancellationException) {
                    "Channel loading timed out. Please check your network connection and try again."
                } else {
                    "Error loading channels: ${e.message}"
                }
                // return@launch ends the coroutine when the fragment has no activity, so neither
                // the toast nor SetupActivity starts.
                Toast.makeText(activity ?: return@launch, errorMessage, Toast.LENGTH_LONG).show()
                
                // Launch setup activity on error
                val intent = Intent(activity, SetupActivity::class.java)
                startActivity(intent)
            }
        }
    }

    /**
     * Builds one ListRow per group in the order each group name first appears, with channels kept
     * in list order; channels without a group go under "Other". For example, [A in News, B in
     * Sports, C with no group, D in News] gives rows News (A, D), Sports (B) and Other (C).
     */
    private fun displayChannels(channels: List<Channel>) {
        Log.d(TAG, "Displaying ${channels.size} channels")
        val rowsAdapter = ArrayObjectAdapter(ListRowPresenter())
        val cardPresenter = ChannelCardPresenter()
        
        // Group channels by category
        val grouped = channels.groupBy { it.group ?: "Other" }
        for ((group, groupChannels) in grouped) {
            val listRowAdapter = ArrayObjectAdapter(cardPresenter)
            groupChannels.forEach { listRowAdapter.add(it) }
            // The icon comes from the first channel in the group with a non-blank groupIcon; for
            // News [A with none, D with "n.png"] the header gets "n.png", and a group with no icon
            // gets a plain HeaderItem.
            val iconUrl = groupChannels.firstOrNull { !it.groupIcon.isNullOrBlank() }?.groupIcon
            val headerItem = if (iconUrl != null) {
                // The header id is the group name's hash code widened to Long.
                IconHeaderItem(group.hashCode().toLong(), group, iconUrl)
            } else {
                HeaderItem(group.hashCode().toLong(), group)
            }
            rowsAdapter.add(ListRow(headerItem, listRowAdapter))
        }
        
        // Setting adapter hands the rows to BrowseSupportFragment; currentAdapter keeps the same
        // reference for the selection listener's row search.
        adapter = rowsAdapter
        currentAdapter = rowsAdapter
        // The header views exist once the rows are laid out; then the group icons go on them.
        childFragmentManager.findFragmentById(androidx.leanback.R.id.browse_headers_dock)?.view?.let { headersView ->
            mHandler.postDelayed({ patchHeaderIcons(headersView) }, 500)
        }
        Log.d(TAG, "Adapter set with ${rowsAdapter.size()} rows (categories)")
    }

    /**
     * Both listeners are inner classes, so they read and update this fragment's fields directly.
     */
    private fun setupEventListeners() {
        setOnItemViewClickedListener(ItemViewClickedListener())
        setOnItemViewSelectedListener(ItemViewSelectedListener())
    }

    // Utility function to ensure headers are focused when needed
    fun focusOnCurrentHeader() {
        // Header rows are taken as direct children of the browse_headers view group, with
        // currentRowIndex as the child position; an index past the child count falls back to the
        // first child, and with no children nothing is focused.
        try {
            val headersFragment = childFragmentManager.findFragmentById(androidx.leanback.R.id.browse_headers_dock)
            if (headersFragment != null) {
                val headersView = headersFragment.view?.findViewById<ViewGroup>(androidx.leanback.R.id.browse_headers)
                if (headersView != null) {
                    // Try to focus on the current row header
                    val currentHeaderView = if (currentRowIndex < headersView.childCount) {
                        headersView.getChildAt(currentRowIndex)
                    } else null
                    
                    if (currentHeaderView != null) {
                        currentHeaderView.requestFocus()
                        Log.d(TAG, "Focused on header at index: $currentRowIndex")
                    } else {
                        // Fallback: try to focus on any header
                        if (headersView.childCount > 0) {
                            headersView.getChildAt(0)?.requestFocus()
                            Log.d(TAG, "Focused on first header as fallback")
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // A lookup failure is logged and focus is left as it was.
            Log.e(TAG, "Error focusing on header", e)
        }
    }

    /**
     * Presents items as fixed 200 by 200 pixel focusable white-on-dark text cells. Binding casts
     * the item to String, so any other item type throws ClassCastException, and creating a holder
     * while the fragment has no activity throws on activity!!.
     */
    private inner class TextPresenter : Presenter() {
        override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
            val textView = TextView(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(GRID_ITEM_WIDTH, GRID_ITEM_HEIGHT)
                isFocusable = true
                isFocusableInTouchMode = true
                setBackgroundColor(ContextCompat.getColor(activity!!, R.color.default_background))
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER
            }
            return ViewHolder(textView)
        }

        override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any) {
            val textView = viewHolder.view as TextView
            textView.text = item as String
        }

        /**
         * No per-view state is held, so unbinding has nothing to release.
         */
        override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder) {}
    }

    /**
     * Builds CustomImageCardView cards for Channel items, loads each logo with Glide at the card's
     * fixed size, and attaches a key listener that opens the favorites dialog for the card's
     * channel.
     */
    private inner class ChannelCardPresenter : Presenter() {
        private var mDefaultCardImage: Drawable? = null
        /**
         * Delegates.notNull throws if these are read before onCreateViewHolder assigns them, so
         * updateCardBackgroundColor must run only after that assignment.
         */
        private var sSelectedBackgroundColor: Int by Delegates.notNull()
        private var sDefaultBackgroundColor: Int by Delegates.notNull()

        override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
            Log.d(TAG, "onCreateViewHolder")
            // Colors and the default image are reloaded from the parent's context on every holder
            // creation.
            sDefaultBackgroundColor = ContextCompat.getColor(parent.context, R.color.default_background)
            sSelectedBackgroundColor = ContextCompat.getColor(parent.context, R.color.selected_background)
            mDefaultCardImage = ContextCompat.getDrawable(parent.context, R.drawable.movie)

            // Use the custom image card view
            val cardView = CustomImageCardView(parent.context).apply {
                isFocusable = true
                isFocusableInTouchMode = true
                updateCardBackgroundColor(this, false)
            }
            
            // Add key listener for menu/info button and long press
            cardView.setOnKeyListener { view, keyCode, event ->
                val isMenuKey = event.action == KeyEvent.ACTION_DOWN &&
                                (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_INFO)
                // A long press is a repeated ACTION_DOWN (repeatCount above 0) of the center or
                // Enter key, so the first press passes on to normal click handling; menu and info
                // react on their first ACTION_DOWN.
                val isLongPress = (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) && 
                                 event.action == KeyEvent.ACTION_DOWN && 
                                 event.repeatCount > 0
                
                if (isMenuKey || isLongPress) {
                    // The channel comes from the tag set in onBindViewHolder, so a card never
                    // bound to a Channel lets the key pass through.
                    val channel = view.tag as? Channel
                    val activity = parent.context as? FragmentActivity
                    // The fragment is found through the activity's fragment_container rather than
                    // the outer instance; if that is not a MainFragment, the key is not consumed.
                    val fragment = activity?.supportFragmentManager?.findFragmentById(R.id.fragment_container) as? MainFragment
                    if (channel != null && fragment != null) {
                        fragment.showChannelOptionsDialog(channel)
                        // true consumes the key so the card does not also handle it.
                        true
                    } else {
                        false
                    }
                } else {
                    false
                }
            }
            
            return ViewHolder(cardView)
        }

        override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any) {
            // Non-Channel items are logged and skipped, leaving whatever the recycled card last
            // showed.
            if (item !is Channel) {
                Log.w(TAG, "ChannelCardPresenter received non-Channel item: ${item.javaClass.simpleName}")
                return
            }
            
            val cardView = viewHolder.view as CustomImageCardView
            Log.d(TAG, "onBindViewHolder for channel: ${item.name}")
            
            // Set the channel name
            cardView.titleText = item.name ?: "Unknown Channel"
            
            // Set subtitle with group/category info
            cardView.contentText = item.group ?: "Live TV"
            
            // Enable the info area
            cardView.showInfoArea(true)
            
            // Channel logo dimensions (wider, shorter card)
            cardView.setMainImageDimensions(CHANNEL_CARD_WIDTH, CHANNEL_CARD_HEIGHT)
            
            // Force image visibility
            cardView.forceShowImage()
            
            // Null and blank logo URLs both take the default image branch.
            if (!item.logoUrl.isNullOrBlank()) {
                Log.d(TAG, "Loading channel image: ${item.logoUrl}")
                cardView.setMainImageVisibility(true)
                // The request is center-cropped to the same 313 by 176 pixels as the card, caches
                // both source and resized images on disk, and shows the default card image while
                // loading and on error.
                Glide.with(viewHolder.view.context)
                    .load(item.logoUrl)
                    .apply(
                        RequestOptions()
                            .centerCrop()
                            .placeholder(mDefaultCardImage)
                            .error(mDefaultCardImage)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .override(CHANNEL_CARD_WIDTH, CHANNEL_CARD_HEIGHT)
                    )
                    .listener(object : com.bumptech.glide.request.RequestListener<Drawable> {
                        override fun onLoadFailed(e: com.bumptech.glide.load.engine.GlideException?, model: Any?, target: com.bumptech.glide.request.target.Target<Drawable>?, isFirstResource: Boolean): Boolean {
                            Log.e(TAG, "Failed to load image for channel ${item.name}: ${e?.message}")
                            // Ensure the view remains visible even on failure
                            cardView.forceShowImage()
                            // Returning false in both callbacks lets Glide go on to put the error
                            // drawable or loaded image on the target itself.
                            return false
                        }
                        
                        override fun onResourceReady(resource: Drawable, model: Any?, target: com.bumptech.glide.request.target.Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                            Log.d(TAG, "Successfully loaded image for channel ${item.name}")
                            // Ensure the view remains visible after successful load
                            cardView.forceShowImage()
                            return false
                        }
                    })
                    .into(cardView.mainImageView)
            } else {
                Log.d(TAG, "No image URL for channel: ${item.name}")
                // A recycled card may still have another channel's logo loading.
                Glide.with(viewHolder.view.context).clear(cardView.mainImageView)
                cardView.mainImage = mDefaultCardImage
                cardView.forceShowImage()
            }
            
            // Store the channel reference on the view for long press detection
            cardView.tag = item
        }

        /**
         * Drops the badge and main image drawables so a recycled card holds no earlier logo.
         */
        override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder) {
            Log.d(TAG, "onUnbindViewHolder")
            val cardView = viewHolder.view as CustomImageCardView
            // Clear any loaded resources to free memory
            cardView.badgeImage = null
            cardView.mainImage = null
        }

        /**
         * Card body and info area always get the same color, chosen from the two colors loaded in
         * onCreateViewHolder.
         */
        private fun updateCardBackgroundColor(view: CustomImageCardView, selected: Boolean) {
            val color =
                if (selected) sSelectedBackgroundColor else sDefaultBackgroundColor

            // Both background colors should be set the same at all times
            view.setBackgroundColor(color)
            view.setInfoAreaBackgroundColor(color)
        }
    }

    /**
     * Shows a one-item list dialog titled with the channel name; item 0 marks the channel as
     * favorite by id through the DAO, then toasts on the main thread if the fragment still has a
     * context. Cancel only dismisses.
     */
    private fun showChannelOptionsDialog(channel: Channel) {
        val options = arrayOf("Add to Favorites")
        AlertDialog.Builder(requireContext())
            .setTitle(channel.name ?: "Channel Options")
            .setItems(options) { _, which ->
                when (which) {
                    0 -> {
                        // Add to favorites
                        val db = AppDatabase.getDatabase(requireContext())
                        val channelDao = db.channelDao()
                        // This scope is not tied to the fragment, so the database write is not
                        // cancelled if the fragment is destroyed meanwhile.
                        CoroutineScope(Dispatchers.IO).launch {
                            channelDao.setFavorite(channel.id, true)
                            withContext(Dispatchers.Main) {
                                Toast.makeText(context ?: return@withContext, "Added to favorites", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Clicks on Channel items start PlaybackActivity with the stream URL under the "CHANNEL_URL"
     * extra; other item types do nothing.
     */
    private inner class ItemViewClickedListener : OnItemViewClickedListener {
        override fun onItemClicked(
            itemViewHolder: Presenter.ViewHolder,
            item: Any,
            rowViewHolder: RowPresenter.ViewHolder,
            row: Row
        ) {
            if (item is Channel) {
                val intent = Intent(activity!!, PlaybackActivity::class.java)
                intent.putExtra("CHANNEL_URL", item.streamUrl)
                startActivity(intent)
            }
        }
    }

    /**
     * For a selected channel, its logo URL becomes the pending background and the timer restarts;
     * then the row is located in currentAdapter and the item within that row's adapter. Selecting
     * the third card of the second row sets currentRowIndex 1 and currentItemIndex 2; a null item
     * still updates the row index.
     */
    private inner class ItemViewSelectedListener : OnItemViewSelectedListener {
        override fun onItemSelected(
            itemViewHolder: Presenter.ViewHolder?,
            item: Any?,
            rowViewHolder: RowPresenter.ViewHolder,
            row: Row
        ) {
            if (item is Channel) {
                mBackgroundUri = item.logoUrl
                startBackgroundTimer()
            }
            // Track current row and item
            val rows = currentAdapter ?: return
            // Both searches are linear and stop at the first equal entry; before displayChannels
            // runs, currentAdapter is null and no index changes.
            for (i in 0 until rows.size()) {
                if (rows[i] == row) {
                    currentRowIndex = i
                    val listRow = row as? ListRow
                    val rowAdapter = listRow?.adapter as? ArrayObjectAdapter
                    if (rowAdapter != null) {
                        for (j in 0 until rowAdapter.size()) {
                            if (rowAdapter[j] == item) {
                                currentItemIndex = j
                                break
                            }
                        }
                    }
                    break
                }
            }
        }
    }

    /**
     * Runs on the Timer's own thread, so it only posts to mHandler, where updateBackground touches
     * views and Glide; mBackgroundUri is read when the post runs.
     */
    private inner class UpdateBackgroundTask : TimerTask() {
        override fun run() {
            mHandler.post { updateBackground(mBackgroundUri) }
        }
    }

    /**
     * Loads the URI center-cropped at the full display size from mMetrics and passes the result to
     * the BackgroundManager; the timer is cancelled once the request starts, so the next selection
     * schedules a fresh one.
     */
    private fun updateBackground(uri: String?) {
        val width = mMetrics.widthPixels
        val height = mMetrics.heightPixels
        // A task posted before the fragment left its activity finds none, and loads nothing.
        Glide.with(activity ?: return)
            .load(uri)
            .centerCrop()
            .error(mDefaultBackground)
            .into(object : SimpleTarget<Drawable>(width, height) {
                override fun onResourceReady(
                    resource: Drawable,
                    transition: com.bumptech.glide.request.transition.Transition<in Drawable>?
                ) {
                    // mBackgroundManager is null after onDestroy, so a load finishing then is
                    // dropped.
                    mBackgroundManager?.drawable = resource
                }
            })
        mBackgroundTimer?.cancel()
    }

    /**
     * Debounces selection: each call cancels the pending task and schedules a new one 300 ms out,
     * so five moves 100 ms apart fire one update, for the last card, 300 ms after the final move.
     * A cancelled Timer cannot schedule again, hence a new Timer each time.
     */
    private fun startBackgroundTimer() {
        mBackgroundTimer?.cancel()
        mBackgroundTimer = Timer()
        mBackgroundTimer?.schedule(UpdateBackgroundTask(), BACKGROUND_UPDATE_DELAY.toLong())
    }

    /**
     * A HeaderItem that also carries the group icon URL; patchHeaderIcons checks for this type to
     * decide which headers get an icon.
     */
    class IconHeaderItem(id: Long, name: String, val iconUrl: String) : HeaderItem(id, name)

    /**
     * On first creation loadChannels has not yet set an adapter, so this posted patch returns
     * early in patchHeaderIcons; displayChannels posts the same patch again once rows exist.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = super.onCreateView(inflater, container, savedInstanceState)
        // Patch header views after data is set
        val headersFragment = childFragmentManager.findFragmentById(androidx.leanback.R.id.browse_headers_dock)
        if (headersFragment != null) {
            val headersView = headersFragment.view
            if (headersView != null) {
                mHandler.postDelayed({ patchHeaderIcons(headersView) }, 500)
            }
        }
        return v
    }

    /**
     * Pairs row i of the adapter with child i of the browse_headers container, loads each
     * IconHeaderItem's icon into a 64 by 64 target and puts it left of the header text with 16
     * pixels of padding. If row 2 has an icon, the third child gets it; rows without a matching
     * child or row_header text view are skipped.
     */
    private fun patchHeaderIcons(headersView: View) {
        val rowsAdapter = adapter as? ArrayObjectAdapter ?: return
        val headersContainer = headersView.findViewById<ViewGroup>(androidx.leanback.R.id.browse_headers)
        if (headersContainer == null) {
            return
        }
        for (i in 0 until rowsAdapter.size()) {
            val row = rowsAdapter[i] as? ListRow
            val header = row?.headerItem
            if (header is MainFragment.IconHeaderItem) {
                val headerView = headersContainer.getChildAt(i)
                val textView = (headerView as? ViewGroup)?.findViewById<TextView>(androidx.leanback.R.id.row_header)
                if (textView != null) {
                    Glide.with(textView.context)
                        .load(header.iconUrl)
                        .centerCrop()
                        .into(object : CustomTarget<Drawable>(64, 64) {
                            override fun onResourceReady(resource: Drawable, transition: com.bumptech.glide.request.transition.Transition<in Drawable>?) {
                                textView.setCompoundDrawablesWithIntrinsicBounds(resource, null, null, null)
                                textView.compoundDrawablePadding = 16
                            }
                            // Nothing is drawn when Glide clears the target; the drawable already
                            // on the text view stays.
                            override fun onLoadCleared(placeholder: Drawable?) {}
                        })
                }
            }
        }
    }

    companion object {
        private const val TAG = "MainFragment"
        /**
         * Milliseconds between the last selection and the background update.
         */
        private const val BACKGROUND_UPDATE_DELAY = 300
        /**
         * Pixel size of each TextPresenter cell.
         */
        private const val GRID_ITEM_WIDTH = 200
        private const val GRID_ITEM_HEIGHT = 200
        private const val NUM_ROWS = 6
        private const val NUM_COLS = 15
        
        // Channel card dimensions - wider for logos, shorter height
        private const val CHANNEL_CARD_WIDTH = 313
        /**
         * Pixel size of channel cards and of the Glide request for their logos, a 16:9 shape.
         */
        private const val CHANNEL_CARD_HEIGHT = 176
    }
    
    // Ensure headers become visible when user needs to navigate
    private fun ensureHeadersVisibility() {
        // Re-enables headers and makes the header dock view and its direct children focusable; any
        // failure is logged.
        mHandler.post {
            try {
                // Force headers to be visible
                setHeadersState(BrowseSupportFragment.HEADERS_ENABLED)
                
                // Make headers focusable and visible
                val headersFragment = childFragmentManager.findFragmentById(androidx.leanback.R.id.browse_headers_dock)
                if (headersFragment != null) {
                    val headersView = headersFragment.view
                    if (headersView != null) {
                        headersView.visibility = View.VISIBLE
                        headersView.isFocusable = true
                        headersView.isFocusableInTouchMode = true
                        
                        // Ensure all header items are focusable
                        if (headersView is ViewGroup) {
                            // Only children present when this runs are changed; header views added
                            // later keep their own settings.
                            for (i in 0 until headersView.childCount) {
                                val child = headersView.getChildAt(i)
                                child.isFocusable = true
                                child.isFocusableInTouchMode = true
                            }
                        }
                    }
                }
                
                Log.d(TAG, "Headers visibility ensured")
            } catch (e: Exception) {
                Log.e(TAG, "Error ensuring headers visibility", e)
            }
        }
    }
}
