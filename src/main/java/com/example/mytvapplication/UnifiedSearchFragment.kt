/*
 * Searches the local database for a query and shows the matching movies, shows and channels as
 * rows on a leanback browse screen. newInstance stores the query in the fragment arguments, and
 * onActivityCreated reads it back, sets up the title, colours and click handling, then starts the
 * search. performSearch runs three DAO searches off the main thread and stores the lists in
 * fields, then displaySearchResults turns those fields into rows. Each row uses one of the inner
 * presenters to build and fill its cards, and Glide loads the card images. Clicking a card opens a
 * detail or playback activity chosen by the item's type.
 */
package com.example.mytvapplication

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions


import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UnifiedSearchFragment : BrowseSupportFragment() {
    /**
     * Kept only so the no-results row can repeat the query back to the user.
     */
    private var searchQuery: String = ""
    /**
     * These three lists start empty, are overwritten by performSearch and read by
     * displaySearchResults, so display must run only after all three are filled.
     */
    private var moviesResults: List<Movie> = emptyList()
    private var showsResults: List<Series> = emptyList()
    private var channelsResults: List<Channel> = emptyList()

    /**
     * The UI and the listener are set up before the search starts. Without a SEARCH_QUERY
     * argument, no search runs and no adapter is ever set, so the screen stays empty.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setHasOptionsMenu(false) // No options menu
        setupUIElements()
        setupEventListeners()

        // Get search query from arguments
        arguments?.getString("SEARCH_QUERY")?.let { query ->
            searchQuery = query
            performSearch(query)
        }
    }

    private fun setupUIElements() {
        title = "Search Results"
        // With headers enabled, the side column lists one entry per row built in
        // displaySearchResults.
        headersState = HEADERS_ENABLED
        isHeadersTransitionOnBackEnabled = true

        // Set fastlane background color
        brandColor = ContextCompat.getColor(requireContext(), R.color.fastlane_background)
        // Sets the colour of the search affordance shown by BrowseSupportFragment.
        searchAffordanceColor = ContextCompat.getColor(requireContext(), R.color.search_opaque)
    }

    private fun setupEventListeners() {
        // Dispatches on the runtime type of the clicked item. Anything that is not a Movie, Series
        // or Channel is ignored, including the string in the no-results row.
        onItemViewClickedListener = OnItemViewClickedListener { _, item, _, _ ->
            when (item) {
                is Movie -> {
                    val intent = Intent(activity, MovieInfoActivity::class.java)
                    // The receiving activity has to read it back under the same "MOVIE" key.
                    intent.putExtra("MOVIE", item)
                    startActivity(intent)
                }
                is Series -> {
                    val intent = Intent(activity, SeriesInfoActivity::class.java)
                    // As with "MOVIE", the key must match what the series screen reads.
                    intent.putExtra("SERIES", item)
                    startActivity(intent)
                }
                is Channel -> {
                    val intent = Intent(activity, PlaybackActivity::class.java)
                    // Only the stream URL is passed, so the playback screen gets no other channel
                    // data.
                    intent.putExtra("CHANNEL_URL", item.streamUrl)
                    startActivity(intent)
                }
            }
        }
    }

    private fun performSearch(query: String) {
        Log.d("UnifiedSearchFragment", "Performing search for: $query")

        // lifecycleScope cancels this coroutine when the fragment's lifecycle ends. Code outside
        // withContext runs on the main thread, so setting the adapter in displaySearchResults is
        // done on the UI thread.
        lifecycleScope.launch {
            try {
                // requireContext throws if the fragment is no longer attached; the catch below
                // absorbs that like any other failure.
                val db = AppDatabase.getDatabase(requireContext())

                // Search movies
                val movieDao = db.movieDao()
                // The three searches run one after another, not in parallel, each on the IO
                // dispatcher.
                moviesResults = withContext(Dispatchers.IO) {
                    // The query is wrapped in percent signs on both sides, so "news" is sent as
                    // "%news%", the form a SQL LIKE uses for a contains match.
                    movieDao.searchMovies("%$query%")
                }

                // Search series/shows
                val seriesDao = db.seriesDao()
                showsResults = withContext(Dispatchers.IO) {
                    seriesDao.searchSeries("%$query%")
                }

                // Search channels
                val channelDao = db.channelDao()
                channelsResults = withContext(Dispatchers.IO) {
                    channelDao.searchChannels("%$query%")
                }

                // This is reached only if all three searches succeed. One failing search skips
                // display entirely, and the rows from any earlier search stay on screen.
                displaySearchResults()
            } catch (e: Exception) {
                // Failures are only logged; the user gets no message and no no-results row.
                Log.e("UnifiedSearchFragment", "Error performing search", e)
            }
        }
    }

    /**
     * Builds a new rows adapter on every call rather than editing the old one. Rows appear in the
     * order movies, shows, channels, and an empty category gets no row at all.
     */
    private fun displaySearchResults() {
        val rowsAdapter = ArrayObjectAdapter(ListRowPresenter())

        // Movies section
        if (moviesResults.isNotEmpty()) {
            val movieAdapter = ArrayObjectAdapter(MovieCardPresenter())
            moviesResults.forEach { movieAdapter.add(it) }
            // The header shows the count; for example, 5 matching movies give the label "Movies
            // (5)". Header ids 0 to 3 are fixed per category.
            val movieHeader = HeaderItem(0, "Movies (${moviesResults.size})")
            rowsAdapter.add(ListRow(movieHeader, movieAdapter))
        }

        // Shows section
        if (showsResults.isNotEmpty()) {
            val showAdapter = ArrayObjectAdapter(ShowCardPresenter())
            showsResults.forEach { showAdapter.add(it) }
            val showHeader = HeaderItem(1, "Shows (${showsResults.size})")
            rowsAdapter.add(ListRow(showHeader, showAdapter))
        }

        // TV Channels section
        if (channelsResults.isNotEmpty()) {
            val channelAdapter = ArrayObjectAdapter(ChannelCardPresenter())
            channelsResults.forEach { channelAdapter.add(it) }
            val channelHeader = HeaderItem(2, "TV Channels (${channelsResults.size})")
            rowsAdapter.add(ListRow(channelHeader, channelAdapter))
        }

        // No results section
        if (moviesResults.isEmpty() && showsResults.isEmpty() && channelsResults.isEmpty()) {
            val noResultsAdapter = ArrayObjectAdapter(NoResultsPresenter())
            noResultsAdapter.add("No results found for '$searchQuery'")
            val noResultsHeader = HeaderItem(3, "No Results")
            rowsAdapter.add(ListRow(noResultsHeader, noResultsAdapter))
        }

        // Assigning the adapter swaps the whole screen content at once.
        adapter = rowsAdapter
    }

    companion object {
        /**
         * Stores the query under the same "SEARCH_QUERY" key that onActivityCreated reads.
         */
        fun newInstance(searchQuery: String): UnifiedSearchFragment {
            val fragment = UnifiedSearchFragment()
            val args = Bundle()
            args.putString("SEARCH_QUERY", searchQuery)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Builds movie cards. The ChannelCardPresenter and ShowCardPresenter below follow the same
     * pattern with different fields.
     */
    private inner class MovieCardPresenter : Presenter() {
        private var sDefaultBackgroundColor: Int = 0
        private var sSelectedBackgroundColor: Int = 0
        /**
         * Reloaded each time a view holder is created, then used as the Glide placeholder, the
         * error image and the fallback when there is no icon.
         */
        private var mDefaultCardImage: Drawable? = null

        override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
            sDefaultBackgroundColor = ContextCompat.getColor(parent.context, R.color.default_background)
            sSelectedBackgroundColor = ContextCompat.getColor(parent.context, R.color.selected_background)
            mDefaultCardImage = ContextCompat.getDrawable(parent.context, R.drawable.movie)

            val cardView = CustomImageCardView(parent.context).apply {
                isFocusable = true
                isFocusableInTouchMode = true
                setBackgroundColor(sDefaultBackgroundColor)
                setInfoAreaBackgroundColor(sDefaultBackgroundColor)
                // These dimensions match the Glide override below, so the decoded image is sized
                // to the card.
                setMainImageDimensions(313, 176)
            }

            return ViewHolder(cardView)
        }

        override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
            val movie = item as Movie
            val cardView = viewHolder.view as CustomImageCardView

            cardView.titleText = movie.name ?: "Unknown Movie"
            // The second line shows the category id, or "Movie" when it is null.
            cardView.contentText = movie.category_id ?: "Movie"

            cardView.showInfoArea(true)
            cardView.forceShowImage()

            // Blank or whitespace-only icon URLs take the fallback branch, the same as null.
            if (!movie.stream_icon.isNullOrBlank()) {
                cardView.setMainImageVisibility(true)
                // DiskCacheStrategy.ALL keeps both the downloaded original and the resized result
                // on disk, so rebinding the same card can skip the network.
                val options = RequestOptions()
                    .centerCrop()
                    .placeholder(mDefaultCardImage)
                    .error(mDefaultCardImage)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .override(313, 176)

                Glide.with(viewHolder.view.context)
                    .load(movie.stream_icon)
                    .apply(options)
                    .into(cardView.mainImageView)
            } else {
                // Sets the default image directly because no Glide request is made in this branch.
                cardView.mainImage = mDefaultCardImage
                cardView.forceShowImage()
            }
        }

        /**
         * Clears the images so a recycled card does not briefly show the previous item's picture.
         */
        override fun onUnbindViewHolder(viewHolder: ViewHolder) {
            val cardView = viewHolder.view as CustomImageCardView
            cardView.badgeImage = null
            cardView.mainImage = null
        }
    }

    private inner class ChannelCardPresenter : Presenter() {
        private var sDefaultBackgroundColor: Int = 0
        private var sSelectedBackgroundColor: Int = 0
        private var mDefaultCardImage: Drawable? = null

        override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
            sDefaultBackgroundColor = ContextCompat.getColor(parent.context, R.color.default_background)
            sSelectedBackgroundColor = ContextCompat.getColor(parent.context, R.color.selected_background)
            mDefaultCardImage = ContextCompat.getDrawable(parent.context, R.drawable.movie)

            val cardView = CustomImageCardView(parent.context).apply {
                isFocusable = true
                isFocusableInTouchMode = true
                setBackgroundColor(sDefaultBackgroundColor)
                setInfoAreaBackgroundColor(sDefaultBackgroundColor)
                setMainImageDimensions(313, 176)
            }

            return ViewHolder(cardView)
        }

        /**
         * Same as the movie binding, but uses the channel's logo URL, with the group as subtitle
         * and "Live TV" as its fallback.
         */
        override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
            val channel = item as Channel
            val cardView = viewHolder.view as CustomImageCardView

            cardView.titleText = channel.name ?: "Unknown Channel"
            cardView.contentText = channel.group ?: "Live TV"

            cardView.showInfoArea(true)
            cardView.forceShowImage()

            if (!channel.logoUrl.isNullOrBlank()) {
                cardView.setMainImageVisibility(true)
                val options = RequestOptions()
                    .centerCrop()
                    .placeholder(mDefaultCardImage)
                    .error(mDefaultCardImage)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .override(313, 176)

                Glide.with(viewHolder.view.context)
                    .load(channel.logoUrl)
                    .apply(options)
                    .into(cardView.mainImageView)
            } else {
                cardView.mainImage = mDefaultCardImage
                cardView.forceShowImage()
            }
        }

        override fun onUnbindViewHolder(viewHolder: ViewHolder) {
            val cardView = viewHolder.view as CustomImageCardView
            cardView.badgeImage = null
            cardView.mainImage = null
        }
    }

    private inner class ShowCardPresenter : Presenter() {
        private var sDefaultBackgroundColor: Int = 0
        private var sSelectedBackgroundColor: Int = 0
        private var mDefaultCardImage: Drawable? = null

        override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
            sDefaultBackgroundColor = ContextCompat.getColor(parent.context, R.color.default_background)
            sSelectedBackgroundColor = ContextCompat.getColor(parent.context, R.color.selected_background)
            mDefaultCardImage = ContextCompat.getDrawable(parent.context, R.drawable.movie)

            val cardView = CustomImageCardView(parent.context).apply {
                isFocusable = true
                isFocusableInTouchMode = true
                setBackgroundColor(sDefaultBackgroundColor)
                setInfoAreaBackgroundColor(sDefaultBackgroundColor)
                setMainImageDimensions(313, 176)
            }

            return ViewHolder(cardView)
        }

        /**
         * Unlike the movie and channel presenters, this binding never calls forceShowImage, in
         * either branch.
         */
        override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
            val series = item as Series
            val cardView = viewHolder.view as CustomImageCardView

            cardView.titleText = series.name ?: "Unknown Show"
            // The subtitle is the genre, or "Show" when it is null.
            cardView.contentText = series.genre ?: "Show"

            cardView.showInfoArea(true)

            if (!series.cover.isNullOrBlank()) {
                cardView.setMainImageVisibility(true)
                val options = RequestOptions()
                    .centerCrop()
                    .placeholder(mDefaultCardImage)
                    .error(mDefaultCardImage)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .override(313, 176)

                Glide.with(viewHolder.view.context)
                    .load(series.cover)
                    .apply(options)
                    .into(cardView.mainImageView)
            } else {
                cardView.mainImage = mDefaultCardImage
            }
        }

        override fun onUnbindViewHolder(viewHolder: ViewHolder) {
            val cardView = viewHolder.view as CustomImageCardView
            cardView.badgeImage = null
            cardView.mainImage = null
        }
    }

    /**
     * Renders the single message string of the no-results row as centred white text instead of a
     * card.
     */
    private inner class NoResultsPresenter : Presenter() {
        override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
            val textView = TextView(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                setTextColor(Color.WHITE)
                textSize = 18f
                gravity = Gravity.CENTER
                // The padding is in raw pixels, not dp, so its visible size depends on screen
                // density.
                setPadding(50, 50, 50, 50)
            }
            return ViewHolder(textView)
        }

        override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
            val textView = viewHolder.view as TextView
            // The cast holds because displaySearchResults adds only one String to this presenter's
            // adapter.
            textView.text = item as String
        }

        override fun onUnbindViewHolder(viewHolder: ViewHolder) {
            // No cleanup needed
        }
    }
}
