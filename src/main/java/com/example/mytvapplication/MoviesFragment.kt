/*
 * Builds the movie browse screen from stored categories and grows it in pages as the user moves
 * through it. onActivityCreated styles the headers, adds a dimming overlay with a spinner, starts
 * the category load and installs click and selection listeners. loadInitialCategories sorts the
 * categories and builds up to 80 rows, each an ArrayObjectAdapter of movie cards; the selection
 * listener then asks for 50 more categories near the last rows, or for another page of one
 * category near a row's end. loadedCategories, categoryRows and categoryItemOffsets are the state
 * these paths share, while isLoading and categoriesLoadingItems keep each kind of load to one at a
 * time.
 */
package com.example.mytvapplication

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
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
import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Movies browse screen: a row per movie category, popular categories first, paged like
 * ShowsFragment.
 */
class MoviesFragment : BrowseSupportFragment() {

    /**
     * Rows-adapter index of the last selected row; focusOnCurrentHeader returns focus to this
     * header.
     */
    private var currentRowIndex = 0
    /**
     * Index of the last selected card in its row, or -1 when indexOf doesn't find the item in that
     * row.
     */
    var currentItemIndex = 0

    /**
     * Rows built by the first load; later category pages begin at this index of the sorted list.
     */
    private val initialCategories = 80
    private val categoriesPerPage = 50
    /**
     * Page size of a row, and the offset recorded for a row after its first page, so the next
     * fetch starts at 20.
     */
    val itemsPerCategory = 20
    /**
     * 1 after the first load, so the first extra page covers sorted indices 80 to 129.
     */
    private var currentCategoryPage = 0

    /** Categories whose provider name contains one of these come first, in this order. */
    val popularCategoryNames = listOf("Popular", "New", "Action", "Comedy", "Drama")

    /**
     * Stays null when the root view isn't a FrameLayout; showLoading then does nothing.
     */
    private var loadingOverlay: FrameLayout? = null
    /**
     * True while loadMoreCategories runs; the selection listener also starts no item paging while
     * it is set.
     */
    private var isLoading = false
    /**
     * Category count from the first load, compared with loadedCategories.size to set
     * hasMoreCategories.
     */
    private var totalCategories = 0
    private var hasMoreCategories = true
    /**
     * Only categories that got a row enter; one with no movies is never added.
     */
    private val loadedCategories = mutableSetOf<String>()
    /**
     * Next offset to request per category: 20 after the first page, and 20 more after each
     * non-empty page.
     */
    private val categoryItemOffsets = mutableMapOf<String, Int>()
    /**
     * Kept so later pages append to the row already on screen instead of building a new one.
     */
    private val categoryRows = mutableMapOf<String, ArrayObjectAdapter>()
    private val categoriesLoadingItems = mutableSetOf<String>()

    /**
     * Builds focusable CustomImageCardViews that open the options dialog from the keys, binds
     * title, rating and poster, and clears images on unbind.
     */
    private inner class MovieCardPresenter : Presenter() {
        // Read again each time a view holder is created; shown when a movie has no icon and as
        // Glide's placeholder and error image.
        private var mDefaultCardImage: Drawable? = null

        override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
            mDefaultCardImage = ContextCompat.getDrawable(parent.context, R.drawable.movie)

            val cardView = CustomImageCardView(parent.context).apply {
                isFocusable = true
                isFocusableInTouchMode = true
                setBackgroundColor(ContextCompat.getColor(parent.context, R.color.default_background))
                setMainImageDimensions(313, 176)

                // The menu key, or a held centre key, opens the movie's options.
                setOnKeyListener { view, keyCode, event ->
                    val isMenuKey = event.action == KeyEvent.ACTION_DOWN &&
                            (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_INFO)
                    // Holding a key repeats ACTION_DOWN with repeatCount above 0, so the first
                    // press (repeatCount 0) is left to the normal click.
                    val isLongPress = (keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                            keyCode == KeyEvent.KEYCODE_ENTER) &&
                            event.action == KeyEvent.ACTION_DOWN &&
                            event.repeatCount > 0

                    if (isMenuKey || isLongPress) {
                        val movie = view.tag as? Movie
                        // The fragment is looked up in the host's fragment_container rather than
                        // captured, so a card outside that container opens no dialog.
                        val fragment = (parent.context as? FragmentActivity)
                            ?.supportFragmentManager
                            ?.findFragmentById(R.id.fragment_container) as? MoviesFragment
                        if (movie != null && fragment != null) {
                            fragment.showMovieOptionsDialog(movie)
                            // Returning true consumes the key so it doesn't also reach the default
                            // handling.
                            return@setOnKeyListener true
                        }
                    }
                    // Any other key, or a card with no Movie tag, falls through to the default
                    // handling.
                    false
                }
            }
            return ViewHolder(cardView)
        }

        override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
            val movie = item as Movie
            val cardView = viewHolder.view as CustomImageCardView

            cardView.titleText = movie.name ?: "Unknown Movie"
            // Example: a rating of 7 shows "Rating: 7"; a null rating shows "Movie".
            cardView.contentText = movie.rating?.let { "Rating: $it" } ?: "Movie"
            cardView.showInfoArea(true)
            // The key listener reads this tag to know which movie the card shows.
            cardView.tag = movie

            // A null, empty or blank icon URL skips Glide and shows the default image.
            if (!movie.stream_icon.isNullOrBlank()) {
                cardView.setMainImageVisibility(true)
                // Request sized to the card's 313×176 main image and centre-cropped;
                // DiskCacheStrategy.ALL keeps both the downloaded and the resized image on disk.
                Glide.with(viewHolder.view.context)
                    .load(movie.stream_icon)
                    .apply(RequestOptions()
                        .centerCrop()
                        .placeholder(mDefaultCardImage)
                        .error(mDefaultCardImage)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .override(313, 176))
                    .listener(MovieCardImageListener(cardView))
                    .into(cardView.mainImageView)
            } else {
                cardView.mainImage = mDefaultCardImage
            }
        }

        // Dropping the images means a recycled card shows no old poster before its next bind.
        override fun onUnbindViewHolder(viewHolder: ViewHolder) {
            val cardView = viewHolder.view as CustomImageCardView
            cardView.badgeImage = null
            cardView.mainImage = null
        }
    }

    /**
     * The overlay is added before any load starts so showLoading has a view to toggle.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        title = "Movies"
        headersState = HEADERS_ENABLED
        isHeadersTransitionOnBackEnabled = true
        brandColor = ContextCompat.getColor(requireContext(), R.color.fastlane_background)
        searchAffordanceColor = ContextCompat.getColor(requireContext(), R.color.search_opaque)
        setupLoadingOverlay()
        loadInitialCategoriesStep()
        setupEventListeners()
    }

    private fun setupLoadingOverlay() {
        // Without a FrameLayout root there is nothing to stack the overlay in, so loadingOverlay
        // stays null.
        val rootView = view as? FrameLayout ?: return
        loadingOverlay = FrameLayout(requireContext()).apply {
            addView(ProgressBar(requireContext()).apply {
                indeterminateDrawable.setColorFilter(android.graphics.Color.WHITE, PorterDuff.Mode.SRC_IN)
                layoutParams = FrameLayout.LayoutParams(200, 200).apply {
                    gravity = android.view.Gravity.CENTER
                }
            })
            // ARGB with alpha 0x88 of 0xFF: a roughly half-transparent black over the rows.
            setBackgroundColor(0x88000000.toInt())
        }
        // Added last, so it draws above the browse content.
        rootView.addView(loadingOverlay)
    }

    fun showLoading(show: Boolean) {
        loadingOverlay?.visibility = if (show) View.VISIBLE else View.GONE
    }

    /** The header shows the provider's category name where it is known. */
    private fun categoryRow(category: String, movies: List<Movie>, presenter: Presenter): ListRow {
        val rowAdapter = ArrayObjectAdapter(presenter).apply { movies.forEach { add(it) } }
        // Besides building the row, this marks the category as loaded, sets its next offset to one
        // page in, and keeps its adapter for appends.
        categoryRows[category] = rowAdapter
        loadedCategories.add(category)
        categoryItemOffsets[category] = itemsPerCategory
        val name = ChannelList.categoryMap[category]?.first ?: category
        // The header id comes from the category string's hashCode, so a category always gets the
        // same id.
        return ListRow(HeaderItem(category.hashCode().toLong(), name), rowAdapter)
    }

    fun loadInitialCategories() {
        Log.d("MoviesFragment", "=== STARTING INITIAL CATEGORIES LOAD ===")
        showLoading(true)

        lifecycleScope.launch {
            try {
                val prefs = requireContext().getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)
                val type = prefs.getString("type", null)
                // Only an Xtream setup with host, username and password all non-blank refreshes
                // the names; otherwise categoryMap keeps what it held and headers may show raw
                // ids.
                if (type == "xtream") {
                    val host = prefs.getString("host", null)
                    val username = prefs.getString("username", null)
                    val password = prefs.getString("password", null)
                    if (!host.isNullOrBlank() && !username.isNullOrBlank() && !password.isNullOrBlank()) {
                        // Names are fetched before any row is built, so the headers can use them.
                        ChannelList.categoryMap = withContext(Dispatchers.IO) {
                            ChannelList.fetchVodCategories(host, username, password)
                        }
                    }
                }

                val baseCategories = loadCategoriesOnIo()
                totalCategories = baseCategories.size

                // An empty list toasts a message chosen by playlist type and returns; the finally
                // block still hides the overlay.
                if (baseCategories.isEmpty()) {
                    val message = if (type == "m3u") {
                        "Movies are not available with M3U playlists. M3U playlists typically only include live TV channels. Please use Xtream Codes for VOD content."
                    } else {
                        "No movie categories found in database. Movies may need to be loaded from your IPTV service."
                    }
                    Toast.makeText(requireActivity(), message, Toast.LENGTH_LONG).show()
                    return@launch
                }

                // Example: with 85 sorted categories, take(80) builds rows for the first 80 and
                // leaves the rest for loadMoreCategories.
                val sorted = baseCategories.sortedWith(
                    compareBy(LoadInitialCategoriesSortKey(this@MoviesFragment), LoadInitialCategoriesIdentity)
                )
                val rowsAdapter = ArrayObjectAdapter(ListRowPresenter())
                val presenter = MovieCardPresenter()
                // Categories are fetched one at a time on IO in sorted order, so rows keep that
                // order; a category with no movies adds no row.
                sorted.take(initialCategories).forEach { category ->
                    val movies = withContext(Dispatchers.IO) { fetchCategoryMovies(category) }
                    if (movies.isNotEmpty()) rowsAdapter.add(categoryRow(category, movies, presenter))
                }
                // The adapter is set once, after every row is built, so no row appears before the
                // whole first load is done.
                adapter = rowsAdapter
                currentCategoryPage = 1
                // Example: 85 categories with 80 rows gives true; 3 categories that all got rows
                // gives false.
                hasMoreCategories = loadedCategories.size < totalCategories
            } catch (e: Exception) {
                Log.e("MoviesFragment", "Error loading categories", e)
                // With the fragment detached there is no activity for the toast, so it returns;
                // the finally block still runs.
                Toast.makeText(activity ?: return@launch, "Error loading categories: ${e.message}", Toast.LENGTH_LONG).show()
            } finally {
                // Runs after success, an empty list and a failure alike.
                HideLoadingAction(this@MoviesFragment).invoke()
            }
        }
    }

    private fun loadMoreCategories() {
        // Ignored while a page is loading, or once a page came back empty or every category has a
        // row.
        if (isLoading || !hasMoreCategories) return
        isLoading = true

        lifecycleScope.launch {
            try {
                // All categories are read and sorted again each time, so each page is cut from the
                // full sorted list.
                val allCategories = withContext(Dispatchers.IO) { fetchAllMovieCategories() }
                    .sortedWith(compareBy(LoadMoreCategoriesSortKey(this@MoviesFragment), LoadMoreCategoriesIdentity))

                // Example: page 1 gives start 80 and end min(130, 85) = 85, so five new
                // categories; page 2 then gives start 130, end 85.
                val startIndex = initialCategories + ((currentCategoryPage - 1) * categoriesPerPage)
                val endIndex = minOf(startIndex + categoriesPerPage, allCategories.size)
                // minOf keeps the start from passing the end: start 130 with 85 categories becomes
                // subList(85, 85), which is empty and ends paging.
                val newCategories = allCategories.subList(minOf(startIndex, endIndex), endIndex)
                if (newCategories.isEmpty()) {
                    hasMoreCategories = false
                    return@launch
                }

                // Returning here still runs the finally block, so isLoading is reset.
                val rowsAdapter = adapter as? ArrayObjectAdapter ?: return@launch
                val presenter = MovieCardPresenter()
                // Categories that already have a row are skipped, so no row is added twice.
                newCategories.filterNot { it in loadedCategories }.forEach { category ->
                    val movies = withContext(Dispatchers.IO) { fetchMoreCategoryMovies(category) }
                    if (movies.isNotEmpty()) rowsAdapter.add(categoryRow(category, movies, presenter))
                }
                // The page advances only after the rows are added; after an exception it stays, so
                // the next selection near the end asks for the same page.
                currentCategoryPage++
                hasMoreCategories = loadedCategories.size < totalCategories
            } catch (e: Exception) {
                Log.e("MoviesFragment", "Error loading more categories", e)
            } finally {
                isLoading = false
            }
        }
    }

    private fun loadMoreItemsForCategory(category: String) {
        // A category with no recorded offset starts at 0.
        val currentOffset = categoryItemOffsets[category] ?: 0
        val rowAdapter = categoryRows[category] ?: return
        // One page per category at a time, so quick moves along a row fetch no page twice.
        if (!categoriesLoadingItems.add(category)) return

        lifecycleScope.launch {
            try {
                val newItems = withContext(Dispatchers.IO) { fetchMoviesPage(category, currentOffset) }
                // An empty page leaves the offset as is, so a later selection near the row's end
                // asks for the same offset again.
                if (newItems.isNotEmpty()) {
                    newItems.forEach { rowAdapter.add(it) }
                    categoryItemOffsets[category] = currentOffset + itemsPerCategory
                }
            } catch (e: Exception) {
                Log.e("MoviesFragment", "Error loading more items for category $category", e)
            } finally {
                // Cleared in finally, so a failed fetch doesn't block the category's paging for
                // good.
                categoriesLoadingItems.remove(category)
            }
        }
    }

    private fun setupEventListeners() {
        onItemViewClickedListener = OnItemViewClickedListener { _, item, _, _ ->
            if (item is Movie) {
                // The Movie is put under "MOVIE" as a Serializable extra.
                val intent = Intent(activity, MovieInfoActivity::class.java).apply {
                    putExtra("MOVIE", item)
                }
                startActivity(intent)
            }
        }

        onItemViewSelectedListener = object : OnItemViewSelectedListener {
            override fun onItemSelected(itemViewHolder: Presenter.ViewHolder?, item: Any?, rowViewHolder: RowPresenter.ViewHolder?, row: Row?) {
                val rowsAdapter = adapter as? ArrayObjectAdapter ?: return
                val listRow = row as? ListRow ?: return
                val moviesAdapter = listRow.adapter as? ArrayObjectAdapter ?: return
                // Indices are recorded before the isLoading check, so focusOnCurrentHeader sees
                // the latest selection even during a load.
                currentRowIndex = rowsAdapter.indexOf(listRow)
                currentItemIndex = moviesAdapter.indexOf(item)

                if (isLoading) return
                // More categories within the last 20 rows, more movies within a row's last 5.
                if (rowsAdapter.size() - currentRowIndex <= 20 && hasMoreCategories) {
                    // Example: with 80 rows, selecting row 60 leaves 20 and loads more; row 59
                    // leaves 21 and doesn't.
                    loadMoreCategories()
                }
                val category = (item as? Movie)?.category_id
                // Example: in a row of 20, selecting an index from 15 to 19 fetches the next page
                // of the selected movie's category_id.
                if (category != null && currentItemIndex >= moviesAdapter.size() - 5) {
                    loadMoreItemsForCategory(category)
                }
            }
        }
    }

    private fun showMovieOptionsDialog(movie: Movie) {
        // The only option sits at index 0; it sets the favourite flag through movieDao on IO, then
        // toasts, and toasts an error only if the fragment is still attached.
        AlertDialog.Builder(requireContext())
            .setTitle(movie.name ?: "Movie Options")
            .setItems(arrayOf("Add to Favorites")) { _, _ ->
                CoroutineScope(Dispatchers.Main).launch {
                    try {
                        withContext(Dispatchers.IO) {
                            AppDatabase.getDatabase(requireContext()).movieDao().setFavorite(movie.stream_id, true)
                        }
                        showFavoriteAddedToast()
                    } catch (e: Exception) {
                        Log.e("MoviesFragment", "Error adding movie to favorites", e)
                        if (isAdded) showFavoriteErrorToast()
                    }
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    fun focusOnCurrentHeader() {
        // Leanback's own ids find the headers dock and its list; before the headers are built this
        // returns without moving focus.
        val headersFragment = childFragmentManager.findFragmentById(androidx.leanback.R.id.browse_headers_dock)
        // getChildAt gives null for an index past the list's child views, and focus then goes to
        // the first header.
        val headersView = headersFragment?.view?.findViewById<ViewGroup>(androidx.leanback.R.id.browse_headers) ?: return
        (headersView.getChildAt(currentRowIndex) ?: headersView.getChildAt(0))?.requestFocus()
    }
}
