/*
 * Shows the user's favorite channels, movies and series as Leanback browse rows and lets the user
 * open, play or unfavorite each item. On creation it queries three DAOs off the main thread. It
 * then builds one ListRow per non-empty category, or a single placeholder row when all are empty,
 * and installs the result as the browse adapter. Three inner card presenters draw the cards and
 * route Menu, Info or a held center key to an options dialog on the fragment; the dialog's remove
 * actions clear the favorite flag in the database and then re-run the same load. A selection
 * listener records the selected row and item positions, and focusOnCurrentHeader later reads the
 * row position to put focus back on a header.
 */
package com.example.mytvapplication

import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.ViewGroup
import android.widget.Toast

import androidx.core.content.ContextCompat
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
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FavoritesFragment : BrowseSupportFragment() {

    companion object {
        private const val TAG = "FavoritesFragment"
        // Channel card dimensions
        private const val CHANNEL_CARD_WIDTH = 313   // 16:9 aspect ratio
        /**
         * Height paired with the 313 width: 176 × 16 / 9 ≈ 312.9, which rounds to 313. Both values
         * go to setMainImageDimensions and to Glide's override, so the decoded bitmap matches the
         * slot it fills.
         */
        private const val CHANNEL_CARD_HEIGHT = 176
        // Movie/Series card dimensions
        private const val MOVIE_CARD_WIDTH = 313    // 16:9 aspect ratio, same as channels
        /**
         * Series cards reuse this movie pair as well, so changing it resizes both the movie row
         * and the TV show row.
         */
        private const val MOVIE_CARD_HEIGHT = 176
    }

    /**
     * Position of the last selected card within its row, written by ItemViewSelectedListener. It
     * keeps its old value when the selected item is not found in the row, for example when the
     * selection is cleared and the item is null.
     */
    var currentItemIndex = 0
    /**
     * Position of the last selected row in currentAdapter, which is not the HeaderItem id: with no
     * favorite channels the movie row sits at 0 though its header id is 2. focusOnCurrentHeader
     * treats this as a child position in the header list.
     */
    private var currentRowIndex = 0
    /**
     * The top-level row adapter last installed by displayFavorites. It is null until the first
     * load finishes, and until then the selection listener records nothing.
     */
    private var currentAdapter: ArrayObjectAdapter? = null

    /**
     * Runs setup in this order: UI settings, the load, then the listeners. loadFavorites only
     * launches a coroutine dispatched to the main looper, so it returns before any query runs, and
     * the listeners are attached before the adapter is installed.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Log.i(TAG, "onCreate")
        setupUIElements()
        loadFavorites()
        setupEventListeners()
    }

    private fun setupUIElements() {
        title = "Favorites"
        headersState = HEADERS_ENABLED
        // Back key returns from the rows to the headers
        isHeadersTransitionOnBackEnabled = true
        // activity!! throws if the fragment is detached; at this point in onActivityCreated the
        // host activity is present.
        brandColor = ContextCompat.getColor(activity!!, R.color.fastlane_background)
    }

    private fun loadFavorites() {
        // The three queries run one after another on the IO pool, each suspending this main-thread
        // block, and only the final display step touches views.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // requireContext throws IllegalStateException when the fragment has no context.
                // The catch below turns that, like any query failure, into a log line and leaves
                // the current rows on screen.
                val database = AppDatabase.getDatabase(requireContext())
                
                val favoriteChannels = withContext(Dispatchers.IO) {
                    database.channelDao().getFavoriteChannelsList()
                }
                
                val favoriteMovies = withContext(Dispatchers.IO) {
                    database.movieDao().getFavoriteMovies()
                }
                
                val favoriteSeries = withContext(Dispatchers.IO) {
                    database.seriesDao().getFavoriteSeries()
                }
                
                // withContext has returned to the launching Main dispatcher by this point, so
                // building adapters and calling setAdapter runs on the UI thread.
                displayFavorites(favoriteChannels, favoriteMovies, favoriteSeries)
                
            } catch (e: Exception) {
                Log.e(TAG, "Error loading favorites", e)
            }
        }
    }

    private fun displayFavorites(
        favoriteChannels: List<Channel>,
        favoriteMovies: List<Movie>,
        favoriteSeries: List<Series>
    ) {
        // ListRowPresenter draws each ListRow as a header plus a horizontal strip of cards taken
        // from that row's own adapter.
        val adapter = ArrayObjectAdapter(ListRowPresenter())
        
        // Add channels if any
        if (favoriteChannels.isNotEmpty()) {
            val channelPresenter = ChannelCardPresenter()
            val channelAdapter = ArrayObjectAdapter(channelPresenter)
            favoriteChannels.forEach { channelAdapter.add(it) }
            // The header id is fixed per category (channels 1, movies 2, TV shows 3, empty state
            // 0) whichever rows are present. The count in the title is the list size at load time.
            val channelHeader = HeaderItem(1, "Favorite Channels (${favoriteChannels.size})")
            adapter.add(ListRow(channelHeader, channelAdapter))
        }
        
        // Add movies if any
        if (favoriteMovies.isNotEmpty()) {
            val moviePresenter = MovieCardPresenter()
            val movieAdapter = ArrayObjectAdapter(moviePresenter)
            favoriteMovies.forEach { movieAdapter.add(it) }
            val movieHeader = HeaderItem(2, "Favorite Movies (${favoriteMovies.size})")
            adapter.add(ListRow(movieHeader, movieAdapter))
        }
        
        // Add series if any
        if (favoriteSeries.isNotEmpty()) {
            val seriesPresenter = SeriesCardPresenter()
            val seriesAdapter = ArrayObjectAdapter(seriesPresenter)
            favoriteSeries.forEach { seriesAdapter.add(it) }
            val seriesHeader = HeaderItem(3, "Favorite TV Shows (${favoriteSeries.size})")
            adapter.add(ListRow(seriesHeader, seriesAdapter))
        }
        
        // Show empty state if no favorites
        if (favoriteChannels.isEmpty() && favoriteMovies.isEmpty() && favoriteSeries.isEmpty()) {
            // An inline presenter whose card is a white, centered message 200 px high. The text is
            // set when the view is created, so binding has nothing to do.
            val emptyPresenter = object : Presenter() {
                override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
                    val textView = android.widget.TextView(parent.context).apply {
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            200
                        )
                        setTextColor(android.graphics.Color.WHITE)
                        textSize = 18f
                        gravity = android.view.Gravity.CENTER
                        text = "No favorites yet.\nMark items as favorites to see them here."
                    }
                    return ViewHolder(textView)
                }

                // The bound item is the placeholder string added below; it carries no data and is
                // ignored.
                override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
                    // No binding needed for empty state
                }

                override fun onUnbindViewHolder(viewHolder: ViewHolder) {
                    // No unbinding needed
                }
            }
            
            val emptyAdapter = ArrayObjectAdapter(emptyPresenter)
            // The row needs one item so that one card is created. Clicking that card reaches
            // ItemViewClickedListener as a String, which matches no branch and does nothing.
            emptyAdapter.add("Empty")
            val emptyHeader = HeaderItem(0, "Favorites")
            adapter.add(ListRow(emptyHeader, emptyAdapter))
        }
        
        // The selection listener compares the selected row with the entries in currentAdapter, so
        // currentAdapter must be updated to the same adapter that is shown.
        setAdapter(adapter)
        currentAdapter = adapter
    }

    /**
     * The listeners are set once and stay valid across reloads, because they read currentAdapter
     * each time rather than holding on to one adapter.
     */
    private fun setupEventListeners() {
        setOnItemViewClickedListener(ItemViewClickedListener())
        setOnItemViewSelectedListener(ItemViewSelectedListener())
    }
    
    /**
     * Puts focus on the header at currentRowIndex, found by walking the headers fragment's view.
     * If that index is not a child of the header list, it falls back to the first header. For
     * example, with two rows and currentRowIndex 1 it focuses child 1; with currentRowIndex 3 it
     * focuses child 0. Nothing happens when either lookup returns null, and any exception is
     * logged and swallowed.
     */
    fun focusOnCurrentHeader() {
        // Focus on the currently selected header
        try {
            // browse_headers_dock is the leanback container that holds the headers list, and
            // browse_headers the list whose children are the header rows.
            val headersFragment = childFragmentManager.findFragmentById(androidx.leanback.R.id.browse_headers_dock)
            headersFragment?.view?.findViewById<ViewGroup>(androidx.leanback.R.id.browse_headers)?.let { headerView ->
                // Try to focus on the current row header
                if (currentRowIndex < headerView.childCount) {
                    val header = headerView.getChildAt(currentRowIndex)
                    if (header != null) {
                        // Returning here skips the fallback below, so only one focus request is
                        // made.
                        header.requestFocus()
                        Log.d(TAG, "Focused on header at index: $currentRowIndex")
                        return
                    }
                }
                // Fallback: focus on first header
                if (headerView.childCount > 0) {
                    headerView.getChildAt(0)?.requestFocus()
                    Log.d(TAG, "Focused on first header as fallback")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error focusing on header", e)
        }
    }

    /**
     * Opens a screen for the clicked card by its runtime type. A Channel starts playback with its
     * stream URL, while a Movie or Series opens its info screen with the whole object as an extra,
     * which compiles only because the type is Parcelable or Serializable. Anything else, such as
     * the empty-state string, is ignored.
     */
    private inner class ItemViewClickedListener : OnItemViewClickedListener {
        override fun onItemClicked(
            itemViewHolder: Presenter.ViewHolder,
            item: Any,
            rowViewHolder: RowPresenter.ViewHolder,
            row: Row
        ) {
            when (item) {
                is Channel -> {
                    // activity!! throws if the fragment is no longer attached when the click
                    // arrives.
                    val intent = Intent(activity!!, PlaybackActivity::class.java)
                    intent.putExtra("CHANNEL_URL", item.streamUrl)
                    startActivity(intent)
                }
                is Movie -> {
                    val intent = Intent(activity!!, MovieInfoActivity::class.java)
                    intent.putExtra("MOVIE", item)
                    startActivity(intent)
                }
                is Series -> {
                    val intent = Intent(activity!!, SeriesInfoActivity::class.java)
                    intent.putExtra("SERIES", item)
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * Finds the selected row's position by scanning currentAdapter, then the item's position in
     * that row's ArrayObjectAdapter, using == so the first equal element wins. For example,
     * selecting the third card of the second row sets currentRowIndex 1 and currentItemIndex 2. If
     * the row is not found, neither field changes; if the item is null or absent, only the row
     * index changes.
     */
    private inner class ItemViewSelectedListener : OnItemViewSelectedListener {
        override fun onItemSelected(
            itemViewHolder: Presenter.ViewHolder?,
            item: Any?,
            rowViewHolder: RowPresenter.ViewHolder,
            row: Row
        ) {
            // Track which row is being selected for restoration
            currentAdapter?.let { adapter ->
                for (i in 0 until adapter.size()) {
                    if (adapter.get(i) == row) {
                        currentRowIndex = i
                        // Find item index in the row
                        val rowAdapter = (row as? ListRow)?.adapter as? ArrayObjectAdapter
                        rowAdapter?.let { rAdapter ->
                            for (j in 0 until rAdapter.size()) {
                                if (rAdapter.get(j) == item) {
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
    }

    /**
     * Draws a Channel as a focusable image card and attaches a key listener that opens the channel
     * options dialog. The colors and default image are fields refreshed from the parent's context
     * in each onCreateViewHolder. MovieCardPresenter and SeriesCardPresenter follow the same
     * pattern with their own item type, image source and dialog.
     */
    private inner class ChannelCardPresenter : Presenter() {
        private var mDefaultCardImage: Drawable? = null
        private var sSelectedBackgroundColor: Int = 0
        private var sDefaultBackgroundColor: Int = 0

        override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
            // The colors must be read before the apply block below, because
            // updateCardBackgroundColor uses them while the card is built; on the first card they
            // would otherwise still be 0.
            sDefaultBackgroundColor = ContextCompat.getColor(parent.context, R.color.default_background)
            sSelectedBackgroundColor = ContextCompat.getColor(parent.context, R.color.selected_background)
            // This drawable also serves as Glide's placeholder and error image, and as the image
            // shown when a channel has no logo.
            mDefaultCardImage = ContextCompat.getDrawable(parent.context, R.drawable.movie)

            val cardView = CustomImageCardView(parent.context).apply {
                // Enable focusable cards
                isFocusable = true
                isFocusableInTouchMode = true
                updateCardBackgroundColor(this, false)
                
                // Add key listener for long press detection
                setOnKeyListener { v, keyCode, event ->
                    val isMenu = (event.action == android.view.KeyEvent.ACTION_DOWN &&
                            (keyCode == android.view.KeyEvent.KEYCODE_MENU || 
                             keyCode == android.view.KeyEvent.KEYCODE_INFO))
                    // Menu and Info count on their first down event. Center and Enter count only
                    // on repeated down events, that is, while the key is held: the first down has
                    // repeatCount 0 and falls through unconsumed, and the auto-repeat with
                    // repeatCount 1 opens the dialog.
                    val isCenterLongPress = ((keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER || 
                            keyCode == android.view.KeyEvent.KEYCODE_ENTER) &&
                            event.action == android.view.KeyEvent.ACTION_DOWN &&
                            event.repeatCount > 0)
                    
                    if (isMenu || isCenterLongPress) {
                        // The channel comes from the tag set in onBindViewHolder, and the fragment
                        // from the activity's fragment_container rather than the enclosing
                        // instance. If the tag is not a Channel or that container holds another
                        // fragment, the listener returns false and normal key handling goes on.
                        val channel = v.tag as? Channel
                        val fragment = (parent.context as? androidx.fragment.app.FragmentActivity)
                            ?.supportFragmentManager?.findFragmentById(R.id.fragment_container) as? FavoritesFragment
                        if (channel != null && fragment != null) {
                            fragment.showChannelOptionsDialog(channel)
                            // Returning true marks the key event as consumed by this listener.
                            return@setOnKeyListener true
                        }
                    }
                    false
                }
            }
            return ViewHolder(cardView)
        }

        /**
         * Items that are not a Channel are skipped, which leaves the card as it was.
         */
        override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
            (item as? Channel)?.let { channel ->
                val cardView = viewHolder.view as CustomImageCardView
                
                // Falls back to fixed labels when the name or group is null.
                cardView.titleText = channel.name ?: "Unknown Channel"
                cardView.contentText = channel.group ?: "Live TV"
                cardView.showInfoArea(true)
                
                cardView.setMainImageDimensions(CHANNEL_CARD_WIDTH, CHANNEL_CARD_HEIGHT)
                cardView.forceShowImage()
                
                // Tag the card with its item for the key listener
                cardView.tag = item
                
                // A null or blank logo URL skips Glide and shows the default image directly.
                // Otherwise Glide center-crops the logo into a 313 × 176 bitmap, shows the default
                // image while loading or on failure, and caches both the source and the resized
                // result on disk.
                if (!channel.logoUrl.isNullOrBlank()) {
                    cardView.setMainImageVisibility(true)
                    Glide.with(viewHolder.view.context)
                        .load(channel.logoUrl)
                        .apply(
                            RequestOptions()
                                .centerCrop()
                                .placeholder(mDefaultCardImage)
                                .error(mDefaultCardImage)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .override(CHANNEL_CARD_WIDTH, CHANNEL_CARD_HEIGHT)
                        )
                        .into(cardView.mainImageView)
                } else {
                    cardView.mainImage = mDefaultCardImage
                    cardView.forceShowImage()
                }
            }
        }

        /**
         * Clears the images so a recycled card does not keep the previous channel's artwork; the
         * tag stays until the next bind replaces it.
         */
        override fun onUnbindViewHolder(viewHolder: ViewHolder) {
            val cardView = viewHolder.view as CustomImageCardView
            cardView.badgeImage = null
            cardView.mainImage = null
        }

        /**
         * Paints the card and its info area in one color. Creation passes false, so every new card
         * starts with the default background.
         */
        private fun updateCardBackgroundColor(view: CustomImageCardView, selected: Boolean) {
            val color = if (selected) sSelectedBackgroundColor else sDefaultBackgroundColor
            view.setBackgroundColor(color)
            view.setInfoAreaBackgroundColor(color)
        }
    }

    /**
     * Movie version of ChannelCardPresenter: the title falls back to "Unknown Movie", the subtitle
     * shows category_id, the image comes from stream_icon, and Menu, Info or a held center key
     * opens showMovieOptionsDialog.
     */
    private inner class MovieCardPresenter : Presenter() {
        private var mDefaultCardImage: Drawable? = null
        private var sSelectedBackgroundColor: Int = 0
        private var sDefaultBackgroundColor: Int = 0

        override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
            // Read before the card is built, because updateCardBackgroundColor in the apply block
            // below uses these colors.
            sDefaultBackgroundColor = ContextCompat.getColor(parent.context, R.color.default_background)
            sSelectedBackgroundColor = ContextCompat.getColor(parent.context, R.color.selected_background)
            mDefaultCardImage = ContextCompat.getDrawable(parent.context, R.drawable.movie)

            val cardView = CustomImageCardView(parent.context).apply {
                // Enable focusable cards
                isFocusable = true
                isFocusableInTouchMode = true
                updateCardBackgroundColor(this, false)
                
                // Add key listener for long press detection
                setOnKeyListener { v, keyCode, event ->
                    val isMenu = (event.action == android.view.KeyEvent.ACTION_DOWN &&
                            (keyCode == android.view.KeyEvent.KEYCODE_MENU || 
                             keyCode == android.view.KeyEvent.KEYCODE_INFO))
                    val isCenterLongPress = ((keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER || 
                            keyCode == android.view.KeyEvent.KEYCODE_ENTER) &&
                            event.action == android.view.KeyEvent.ACTION_DOWN &&
                            event.repeatCount > 0)
                    
                    if (isMenu || isCenterLongPress) {
                        // The movie comes from the tag set in onBindViewHolder. A missing Movie
                        // tag, or no FavoritesFragment in fragment_container, leaves the key
                        // unhandled.
                        val movie = v.tag as? Movie
                        val fragment = (parent.context as? androidx.fragment.app.FragmentActivity)
                            ?.supportFragmentManager?.findFragmentById(R.id.fragment_container) as? FavoritesFragment
                        if (movie != null && fragment != null) {
                            fragment.showMovieOptionsDialog(movie)
                            return@setOnKeyListener true
                        }
                    }
                    false
                }
            }
            return ViewHolder(cardView)
        }

        override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
            (item as? Movie)?.let { movie ->
                val cardView = viewHolder.view as CustomImageCardView
                
                cardView.titleText = movie.name ?: "Unknown Movie"
                cardView.contentText = movie.category_id ?: "Movie"
                cardView.showInfoArea(true)
                
                cardView.setMainImageDimensions(MOVIE_CARD_WIDTH, MOVIE_CARD_HEIGHT)
                cardView.forceShowImage()
                
                // Tag the card with its item for the key listener
                cardView.tag = item
                
                // A null or blank stream_icon shows the default image without any Glide request.
                if (!movie.stream_icon.isNullOrBlank()) {
                    cardView.setMainImageVisibility(true)
                    Glide.with(viewHolder.view.context)
                        .load(movie.stream_icon)
                        .apply(
                            RequestOptions()
                                .centerCrop()
                                .placeholder(mDefaultCardImage)
                                .error(mDefaultCardImage)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .override(MOVIE_CARD_WIDTH, MOVIE_CARD_HEIGHT)
                        )
                        .into(cardView.mainImageView)
                } else {
                    cardView.mainImage = mDefaultCardImage
                    cardView.forceShowImage()
                }
            }
        }

        /**
         * Clears the images before the view is reused for another movie.
         */
        override fun onUnbindViewHolder(viewHolder: ViewHolder) {
            val cardView = viewHolder.view as CustomImageCardView
            cardView.badgeImage = null
            cardView.mainImage = null
        }

        private fun updateCardBackgroundColor(view: CustomImageCardView, selected: Boolean) {
            val color = if (selected) sSelectedBackgroundColor else sDefaultBackgroundColor
            view.setBackgroundColor(color)
            view.setInfoAreaBackgroundColor(color)
        }
    }

    /**
     * Series version of the same card presenter: the image comes from cover, the subtitle from
     * genre with "TV Show" as fallback, the card uses the movie dimensions, and the key listener
     * opens showSeriesOptionsDialog.
     */
    private inner class SeriesCardPresenter : Presenter() {
        private var mDefaultCardImage: Drawable? = null
        private var sSelectedBackgroundColor: Int = 0
        private var sDefaultBackgroundColor: Int = 0

        override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
            sDefaultBackgroundColor = ContextCompat.getColor(parent.context, R.color.default_background)
            sSelectedBackgroundColor = ContextCompat.getColor(parent.context, R.color.selected_background)
            mDefaultCardImage = ContextCompat.getDrawable(parent.context, R.drawable.movie)

            val cardView = CustomImageCardView(parent.context).apply {
                // Enable focusable cards
                isFocusable = true
                isFocusableInTouchMode = true
                updateCardBackgroundColor(this, false)
                
                // Add key listener for long press detection
                setOnKeyListener { v, keyCode, event ->
                    val isMenu = (event.action == android.view.KeyEvent.ACTION_DOWN &&
                            (keyCode == android.view.KeyEvent.KEYCODE_MENU || 
                             keyCode == android.view.KeyEvent.KEYCODE_INFO))
                    val isCenterLongPress = ((keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER || 
                            keyCode == android.view.KeyEvent.KEYCODE_ENTER) &&
                            event.action == android.view.KeyEvent.ACTION_DOWN &&
                            event.repeatCount > 0)
                    
                    if (isMenu || isCenterLongPress) {
                        // The series comes from the tag set in onBindViewHolder. Without a Series
                        // tag and a FavoritesFragment in fragment_container, the key is passed on.
                        val series = v.tag as? Series
                        val fragment = (parent.context as? androidx.fragment.app.FragmentActivity)
                            ?.supportFragmentManager?.findFragmentById(R.id.fragment_container) as? FavoritesFragment
                        if (series != null && fragment != null) {
                            fragment.showSeriesOptionsDialog(series)
                            return@setOnKeyListener true
                        }
                    }
                    false
                }
            }
            return ViewHolder(cardView)
        }

        override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
            (item as? Series)?.let { series ->
                val cardView = viewHolder.view as CustomImageCardView
                
                cardView.titleText = series.name
                cardView.contentText = series.genre ?: "TV Show"
                cardView.showInfoArea(true)
                
                cardView.setMainImageDimensions(MOVIE_CARD_WIDTH, MOVIE_CARD_HEIGHT)
                cardView.forceShowImage()
                
                // Tag the card with its item for the key listener
                cardView.tag = item
                
                // A null or blank cover falls back to the default image.
                if (!series.cover.isNullOrBlank()) {
                    cardView.setMainImageVisibility(true)
                    Glide.with(viewHolder.view.context)
                        .load(series.cover)
                        .apply(
                            RequestOptions()
                                .centerCrop()
                                .placeholder(mDefaultCardImage)
                                .error(mDefaultCardImage)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .override(MOVIE_CARD_WIDTH, MOVIE_CARD_HEIGHT)
                        )
                        .into(cardView.mainImageView)
                } else {
                    cardView.mainImage = mDefaultCardImage
                    cardView.forceShowImage()
                }
            }
        }

        /**
         * Clears the images before the view is reused for another series.
         */
        override fun onUnbindViewHolder(viewHolder: ViewHolder) {
            val cardView = viewHolder.view as CustomImageCardView
            cardView.badgeImage = null
            cardView.mainImage = null
        }

        private fun updateCardBackgroundColor(view: CustomImageCardView, selected: Boolean) {
            val color = if (selected) sSelectedBackgroundColor else sDefaultBackgroundColor
            view.setBackgroundColor(color)
            view.setInfoAreaBackgroundColor(color)
        }
    }

    /**
     * Lists two actions for a channel. The index in the click callback is the position in options,
     * so any change to the array order must be matched in the when branches. Cancel only closes
     * the dialog.
     */
    private fun showChannelOptionsDialog(channel: Channel) {
        val options = arrayOf("Remove from Favorites", "Play Channel")
        
        AlertDialog.Builder(requireContext())
            .setTitle(channel.name ?: "Channel Options")
            .setItems(options) { _, which ->
                when (which) {
                    0 -> { // Remove from Favorites
                        // Writes false to the channel's favorite flag and then reloads the rows.
                        toggleChannelFavorite(channel)
                    }
                    1 -> { // Play Channel
                        // Uses the same extra as a card click, so playback starts from this
                        // channel's streamUrl.
                        val intent = Intent(activity!!, PlaybackActivity::class.java)
                        intent.putExtra("CHANNEL_URL", channel.streamUrl)
                        startActivity(intent)
                    }
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Clears the channel's favorite flag on the IO pool. Then, on the main thread, it shows a
     * toast and calls loadFavorites, which rebuilds every row: the card disappears and, if it was
     * the last favorite, the empty-state row appears. Failures, including requireContext on a
     * detached fragment, are logged and answered with an error toast only when a context still
     * exists.
     */
    private fun toggleChannelFavorite(channel: Channel) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val channelDao = AppDatabase.getDatabase(requireContext()).channelDao()
                channelDao.setFavorite(channel.id, false)
                
                withContext(Dispatchers.Main) {
                    Toast.makeText(requireContext(), "Removed from favorites", Toast.LENGTH_SHORT).show()
                    // Reload favorites to update the list
                    loadFavorites()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error removing channel from favorites", e)
                withContext(Dispatchers.Main) {
                    // The elvis return leaves withContext without a toast when the fragment has
                    // lost its context, instead of throwing as requireContext would.
                    Toast.makeText(context ?: return@withContext, "Error updating favorites", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Three actions for a movie; positions 0, 1 and 2 in options map to the when branches below.
     */
    private fun showMovieOptionsDialog(movie: Movie) {
        val options = arrayOf("Remove from Favorites", "Play Movie", "Movie Details")
        
        AlertDialog.Builder(requireContext())
            .setTitle(movie.name ?: "Movie Options")
            .setItems(options) { _, which ->
                when (which) {
                    0 -> { // Remove from Favorites
                        toggleMovieFavorite(movie)
                    }
                    1 -> { // Play Movie
                        val intent = Intent(activity!!, PlaybackActivity::class.java)
                        // Playback receives the movie's stream_id, converted to a String, under
                        // the MOVIE_URL key.
                        intent.putExtra("MOVIE_URL", movie.stream_id.toString())
                        startActivity(intent)
                    }
                    2 -> { // Movie Details
                        val intent = Intent(activity!!, MovieInfoActivity::class.java)
                        // Same extra name and payload as a click on a movie card.
                        intent.putExtra("MOVIE", movie)
                        startActivity(intent)
                    }
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Same flow as toggleChannelFavorite, keyed by the movie's stream_id.
     */
    private fun toggleMovieFavorite(movie: Movie) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val movieDao = AppDatabase.getDatabase(requireContext()).movieDao()
                movieDao.setFavorite(movie.stream_id, false)
                
                withContext(Dispatchers.Main) {
                    Toast.makeText(requireContext(), "Removed from favorites", Toast.LENGTH_SHORT).show()
                    // Reload favorites to update the list
                    loadFavorites()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error removing movie from favorites", e)
                withContext(Dispatchers.Main) {
                    Toast.makeText(context ?: return@withContext, "Error updating favorites", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Series offer no play action, only removal and the details screen.
     */
    private fun showSeriesOptionsDialog(series: Series) {
        val options = arrayOf("Remove from Favorites", "Series Details")
        
        AlertDialog.Builder(requireContext())
            .setTitle(series.name ?: "Series Options")
            .setItems(options) { _, which ->
                when (which) {
                    0 -> { // Remove from Favorites
                        toggleSeriesFavorite(series)
                    }
                    1 -> { // Series Details
                        val intent = Intent(activity!!, SeriesInfoActivity::class.java)
                        intent.putExtra("SERIES", series)
                        startActivity(intent)
                    }
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Same flow as toggleChannelFavorite, keyed by series_id; after a successful write the whole
     * favorites view is reloaded.
     */
    private fun toggleSeriesFavorite(series: Series) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val seriesDao = AppDatabase.getDatabase(requireContext()).seriesDao()
                seriesDao.setFavorite(series.series_id, false)
                
                withContext(Dispatchers.Main) {
                    Toast.makeText(requireContext(), "Removed from favorites", Toast.LENGTH_SHORT).show()
                    // Reload favorites to update the list
                    loadFavorites()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error removing series from favorites", e)
                withContext(Dispatchers.Main) {
                    Toast.makeText(context ?: return@withContext, "Error updating favorites", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
