/*
 * Shows series from the local database as Leanback browse rows, one row per category, with a
 * status row at the top that counts the loaded categories. On creation it reads the category list
 * on the IO dispatcher and builds rows for the first 80 categories with up to 10 series each. A
 * dimmed loading overlay stays up until that first load ends. Selection events then drive paging:
 * coming within 20 rows of the end fetches the next 50 categories, and coming within 5 cards of a
 * row's end fetches the next 10 series for that category. The loaded-category set, the
 * per-category offsets, the isLoading flag and the page counter keep pages from being fetched
 * twice and tell each load where to resume. Clicking a card opens SeriesInfoActivity, while Menu,
 * Info or a held center key opens a dialog that can mark the series as a favorite.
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
import kotlinx.coroutines.withTimeout

class ShowsFragment : BrowseSupportFragment() {

    /**
     * Index in the rows adapter of the last selected row, counting the status row at 0;
     * focusOnCurrentHeader uses it to pick a header view.
     */
    private var currentRowIndex = 0
    /**
     * Position of the last selected card within its row, written only by the selection listener.
     */
    var currentItemIndex = 0
    /**
     * Rows adapter installed by loadCategoriesWithItems; the selection listener scans it to track
     * position.
     */
    private var currentAdapter: ArrayObjectAdapter? = null

    /**
     * The first load takes this many categories, and loadMoreCategories uses it as the base index
     * for every later page.
     */
    private val initialCategories = 80
    private val categoriesPerPage = 50
    /**
     * Serves both as the limit for each row query and as the step added to a category's offset
     * after each page.
     */
    private val itemsPerCategory = 10
    private val visibleCategories = 30
    /**
     * Set to 1 after the initial load and raised after each non-empty page. Page p starts at index
     * 80 + (p - 1) * 50, so page 1 covers categories 80 to 129.
     */
    private var currentCategoryPage = 0

    /**
     * Colors and the placeholder drawable are read again each time a view holder is created,
     * because the parent's context is only available there.
     */
    private inner class ShowCardPresenter : Presenter() {
        private var mDefaultCardImage: Drawable? = null
        private var sDefaultBackgroundColor: Int = 0
        private var sSelectedBackgroundColor: Int = 0

        override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
            sDefaultBackgroundColor = ContextCompat.getColor(parent.context, R.color.default_background)
            sSelectedBackgroundColor = ContextCompat.getColor(parent.context, R.color.selected_background)
            mDefaultCardImage = ContextCompat.getDrawable(parent.context, R.drawable.movie)

            val cardView = CustomImageCardView(parent.context).apply {
                isFocusable = true
                isFocusableInTouchMode = true
                setBackgroundColor(sDefaultBackgroundColor)
                setInfoAreaBackgroundColor(sDefaultBackgroundColor)
                // The image slot has the same 313x176 size as the Glide override in
                // onBindViewHolder.
                setMainImageDimensions(313, 176)

                // Handle key events directly
                setOnKeyListener { view, keyCode, event ->
                    val isMenuKey = event.action == KeyEvent.ACTION_DOWN &&
                            (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_INFO)

                    // A held key repeats ACTION_DOWN with repeatCount above zero, so the first
                    // press (repeatCount 0) is left to normal click handling and only the repeats
                    // open the dialog.
                    val isLongPress = (keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                            keyCode == KeyEvent.KEYCODE_ENTER) &&
                            event.action == KeyEvent.ACTION_DOWN &&
                            event.repeatCount > 0

                    if (isMenuKey || isLongPress) {
                        // The series comes from the tag set in onBindViewHolder, so the key acts
                        // on the show the card is currently bound to.
                        val series = view.tag as? Series
                        // Reaches the fragment through the activity's fragment_container; if it is
                        // not hosted there, the cast yields null and the key is not consumed.
                        val fragment = (parent.context as? FragmentActivity)
                            ?.supportFragmentManager
                            ?.findFragmentById(R.id.fragment_container) as? ShowsFragment

                        if (series != null && fragment != null) {
                            fragment.showSeriesOptionsDialog(series)
                            return@setOnKeyListener true
                        }
                    }
                    // Returning false passes every other key, and the first center or enter press,
                    // on to the view's normal handling.
                    false
                }
            }
            return ViewHolder(cardView)
        }

        override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
            // Every item in a row using this presenter is assumed to be a Series, and any other
            // type throws here; the status row uses this presenter but its adapter is empty.
            val series = item as Series
            val cardView = viewHolder.view as CustomImageCardView

            cardView.titleText = series.name ?: "Unknown Show"
            cardView.contentText = series.genre ?: "Show"
            cardView.showInfoArea(true)
            cardView.tag = series

            // Null, empty or whitespace-only covers go to the else branch.
            if (!series.cover.isNullOrBlank()) {
                cardView.setMainImageVisibility(true)
                // Glide shows the placeholder while loading and the same drawable on failure, and
                // it caches both the source and the resized image on disk.
                Glide.with(viewHolder.view.context)
                    .load(series.cover)
                    .apply(RequestOptions()
                        .centerCrop()
                        .placeholder(mDefaultCardImage)
                        .error(mDefaultCardImage)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .override(313, 176))
                    .into(cardView.mainImageView)
            } else {
                // A recycled card may still have another show's cover loading.
                Glide.with(viewHolder.view.context).clear(cardView.mainImageView)
                cardView.mainImage = mDefaultCardImage
            }
        }


        /**
         * Drops the card's image references while it sits unbound.
         */
        override fun onUnbindViewHolder(viewHolder: ViewHolder) {
            val cardView = viewHolder.view as CustomImageCardView
            cardView.badgeImage = null
            cardView.mainImage = null
        }
    }




    private var loadingOverlay: FrameLayout? = null
    private var progressBar: ProgressBar? = null
    /**
     * Guards loadMoreCategories only; neither the initial load nor item paging sets it.
     */
    private var isLoading = false
    /**
     * Full count from the initial query, not only the 80 taken; it feeds the status header and
     * hasMoreCategories.
     */
    private var totalCategories = 0
    /**
     * Stays true until the loaded count reaches the total or a page comes back empty.
     */
    private var hasMoreCategories = true
    /**
     * Only categories that produced a row are added, so a category whose query returned no series
     * does not count toward the loaded total.
     */
    private val loadedCategories = mutableSetOf<String>()
    /**
     * Next offset for getSeriesByCategory per category: 10 after the first page, then 20, 30 and
     * so on.
     */
    private val categoryItemOffsets = mutableMapOf<String, Int>()
    /**
     * Categories with an item page in flight; loadMoreItemsForCategory adds to it and removes from
     * it.
     */
    private val categoriesLoadingItems = mutableSetOf<String>()

    /**
     * setupLoadingOverlay needs the fragment's view to exist. loadInitialCategories only launches
     * a coroutine, so the listeners are attached before any rows arrive.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)


        setHasOptionsMenu(false)
        setupUIElements()
        setupLoadingOverlay()
        loadInitialCategories()
        setupEventListeners()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    private fun setupUIElements() {
        title = "Shows"
        headersState = HEADERS_ENABLED
        // Pressing back from the rows returns focus to the headers.
        isHeadersTransitionOnBackEnabled = true
        brandColor = ContextCompat.getColor(requireContext(), R.color.fastlane_background)
        searchAffordanceColor = ContextCompat.getColor(requireContext(), R.color.search_opaque)
    }

    /**
     * The overlay is added only when the root view is a FrameLayout; otherwise loadingOverlay
     * stays null and showLoading does nothing.
     */
    private fun setupLoadingOverlay() {
        val rootView = view as? FrameLayout ?: return

        loadingOverlay = FrameLayout(requireContext())

        progressBar = ProgressBar(requireContext()).apply {
            indeterminateDrawable.setColorFilter(
                android.graphics.Color.WHITE,
                PorterDuff.Mode.SRC_IN
            )
            layoutParams = FrameLayout.LayoutParams(200, 200).apply {
                gravity = android.view.Gravity.CENTER
            }
        }

        loadingOverlay?.apply {
            addView(progressBar)
            // Half-transparent black dims the rows behind the spinner.
            setBackgroundColor(0x88000000.toInt())
        }

        rootView.addView(loadingOverlay)
        // The overlay is visible from the start, before loadInitialCategories runs.
        loadingOverlay?.visibility = View.VISIBLE
    }

    internal fun showLoading(show: Boolean) {
        // GONE removes the overlay from layout, so it no longer covers the rows.
        loadingOverlay?.visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun loadInitialCategories() {
        Log.d("ShowsFragment", "=== STARTING INITIAL CATEGORIES LOAD ===")
        showLoading(true) // SHOW LOADING OVERLAY

        lifecycleScope.launch {
            try {
                // If the database read takes more than 30 seconds, withTimeout throws
                // TimeoutCancellationException, which the catch below handles like any other
                // error.
                val baseCategories = withTimeout(30000L) {
                    withContext(Dispatchers.IO) {
                        Log.d("ShowsFragment", "Fetching show categories from database...")
                        val categories = AppDatabase.getDatabase(requireContext()).seriesDao().getSeriesCategories()
                        Log.d("ShowsFragment", "Found ${categories.size} categories")
                        categories
                    }
                }

                // Recorded before take(), so 120 categories give a total of 120 even though only
                // 80 rows are built now.
                totalCategories = baseCategories.size
                Log.d("ShowsFragment", "Categories loaded: ${baseCategories.size}")

                if (baseCategories.isEmpty()) {
                    // The message depends on the "type" value stored in the iptv_prefs
                    // preferences.
                    val isM3U = requireContext().getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)
                        .getString("type", null) == "m3u"
                    val message = if (isM3U) {
                        "Shows are not available with M3U playlists. M3U playlists typically only include live TV channels. Please use Xtream Codes for VOD content."
                    } else {
                        "No show categories found in database. Shows may need to be loaded from your IPTV service."
                    }

                    Toast.makeText(requireActivity(), message, Toast.LENGTH_LONG).show()
                    showLoading(false) // HIDE LOADING OVERLAY
                    return@launch
                }

                // With 120 categories, rows are built for indexes 0 to 79 and the rest are left to
                // loadMoreCategories; the callback hides the overlay whether or not the load
                // succeeds.
                loadCategoriesWithItems(baseCategories.take(initialCategories)) {
                    showLoading(false) // HIDE LOADING OVERLAY AFTER COMPLETION
                }
            } catch (e: Exception) {
                Log.e("ShowsFragment", "Error loading categories", e)
                showLoading(false) // HIDE LOADING OVERLAY ON ERROR
                // A fragment that has left its activity shows nothing.
                Toast.makeText(activity ?: return@launch, "Error loading categories: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Queries the unloaded categories one after another on IO, builds a fresh rows adapter and
     * swaps it in. The finally block runs onComplete even after an error, so the overlay is hidden
     * in that case too.
     */
    private fun loadCategoriesWithItems(categories: List<String>, onComplete: (() -> Unit)? = null) {
        lifecycleScope.launch {
            try {
                val rowsAdapter = ArrayObjectAdapter(ListRowPresenter())
                // A single presenter is shared by every row built in this call.
                val presenter = ShowCardPresenter()

                categories.forEach { category ->
                    if (!loadedCategories.contains(category)) {
                        val items = withContext(Dispatchers.IO) {
                            AppDatabase.getDatabase(requireContext()).seriesDao()
                                .getSeriesByCategory(category, itemsPerCategory, 0)
                        }

                        // Categories with no series get no row and stay out of loadedCategories.
                        if (items.isNotEmpty()) {
                            val rowAdapter = ArrayObjectAdapter(presenter).apply {
                                items.forEach { add(it) }
                            }

                            // The header id is the category's hash, while the status row uses -1,
                            // the id loadMoreCategories looks for.
                            rowsAdapter.add(
                                ListRow(
                                    HeaderItem(category.hashCode().toLong(), category),
                                    rowAdapter
                                )
                            )

                            loadedCategories.add(category)
                            // The first page took items 0 to 9, so the next item page starts at
                            // offset 10.
                            categoryItemOffsets[category] = itemsPerCategory
                        }
                    }
                }

                // Add category count header once the categories are loaded
                rowsAdapter.add(0, ListRow(
                    HeaderItem(-1L, "Loaded ${loadedCategories.size} of $totalCategories categories"),
                    ArrayObjectAdapter(presenter)
                ))

                // Assigning the adapter replaces any rows shown before.
                adapter = rowsAdapter
                currentAdapter = rowsAdapter
                currentCategoryPage = 1
                // Example: 120 total and 80 loaded gives true.
                hasMoreCategories = loadedCategories.size < totalCategories

            } catch (e: Exception) {
                Log.e("ShowsFragment", "Error loading categories with items", e)
            } finally {
                onComplete?.invoke() // Call completion callback
            }
        }
    }

    private fun loadMoreCategories() {
        // Skips the call while a page is in flight or once no categories remain.
        if (isLoading || !hasMoreCategories) {
            Log.d("ShowsFragment", "loadMoreCategories() called but skipped - isLoading: $isLoading, hasMoreCategories: $hasMoreCategories")
            return
        }

        isLoading = true
        Log.d("ShowsFragment", "Loading more categories, page: $currentCategoryPage")

        lifecycleScope.launch {
            try {
                // The list is read again for each page, and the index math relies on the DAO
                // returning categories in the same order as in the initial read.
                val allCategories = withContext(Dispatchers.IO) {
                    AppDatabase.getDatabase(requireContext()).seriesDao().getSeriesCategories()
                }

                // With 100 categories, page 1 gives start 80, end min(130, 100) = 100 and
                // categories 80 to 99. Once start passes the size, minOf(start, end) makes the
                // sublist empty instead of throwing.
                val startIndex = initialCategories + ((currentCategoryPage - 1) * categoriesPerPage)
                val endIndex = minOf(startIndex + categoriesPerPage, allCategories.size)
                val newCategories = allCategories.subList(minOf(startIndex, endIndex), endIndex)

                // The finally block still clears isLoading after this early return.
                if (newCategories.isEmpty()) {
                    hasMoreCategories = false
                    return@launch
                }

                // The rows adapter is taken from the fragment each time, so new rows go into
                // whatever adapter is shown now.
                val rowsAdapter = adapter as? ArrayObjectAdapter ?: return@launch

                newCategories.forEach { category ->
                    if (!loadedCategories.contains(category)) {
                        val items = withContext(Dispatchers.IO) {
                            AppDatabase.getDatabase(requireContext()).seriesDao()
                                .getSeriesByCategory(category, itemsPerCategory, 0)
                        }

                        if (items.isNotEmpty()) {
                            // Unlike the initial load, each row here gets its own presenter.
                            val presenter = ShowCardPresenter()
                            val rowAdapter = ArrayObjectAdapter(presenter).apply {
                                items.forEach { add(it) }
                            }

                            // New rows are appended after all existing rows.
                            rowsAdapter.add(
                                ListRow(
                                    HeaderItem(category.hashCode().toLong(), category),
                                    rowAdapter
                                )
                            )

                            loadedCategories.add(category)
                            categoryItemOffsets[category] = itemsPerCategory
                        }
                    }
                }

                // The status row is rebuilt with the new count and keeps its empty adapter, but
                // only while row 0 still has id -1.
                if (rowsAdapter.size() > 0) {
                    val firstRow = rowsAdapter.get(0) as? ListRow
                    if (firstRow != null && firstRow.headerItem?.id == -1L) {
                        rowsAdapter.replace(0, ListRow(
                            HeaderItem(-1L, "Loaded ${loadedCategories.size} of $totalCategories categories"),
                            firstRow.adapter
                        ))
                    }
                }

                // The page advances only after a non-empty page has been processed.
                currentCategoryPage++
                hasMoreCategories = loadedCategories.size < totalCategories
                Log.d("ShowsFragment", "Loaded ${newCategories.size} more categories. Total loaded: ${loadedCategories.size}")

            } catch (e: Exception) {
                Log.e("ShowsFragment", "Error loading more categories", e)
            } finally {
                // Clears isLoading after success, an early return or an error alike.
                isLoading = false
            }
        }
    }

    private fun loadMoreItemsForCategory(category: String) {
        // One page per category at a time, so quick moves along a row fetch no page twice.
        if (!categoriesLoadingItems.add(category)) return
        // A category with no recorded offset starts from 0. After the first page the offset is 10,
        // so this query returns items 10 to 19 and the offset becomes 20.
        val currentOffset = categoryItemOffsets[category] ?: 0

        lifecycleScope.launch {
            try {
                val newItems = withContext(Dispatchers.IO) {
                    AppDatabase.getDatabase(requireContext()).seriesDao()
                        .getSeriesByCategory(category, itemsPerCategory, currentOffset)
                }

                // An empty result leaves the offset as it is, so the next selection near the row's
                // end repeats the same query.
                if (newItems.isNotEmpty()) {
                    val rowsAdapter = adapter as? ArrayObjectAdapter ?: return@launch

                    // Find the correct row for this category
                    for (i in 0 until rowsAdapter.size()) {
                        val row = rowsAdapter.get(i) as? ListRow
                        // Rows are matched by the header name given to HeaderItem, and the items
                        // go into the first row that matches.
                        if (row != null && row.headerItem?.name == category) {
                            val itemsAdapter = row.adapter as? ArrayObjectAdapter
                            if (itemsAdapter != null) {
                                newItems.forEach { itemsAdapter.add(it) }
                                // The offset grows by the full page size, not by newItems.size.
                                categoryItemOffsets[category] = currentOffset + itemsPerCategory
                                Log.d("ShowsFragment", "Added ${newItems.size} more items to category '$category'")
                            }
                            break
                        }
                    }
                }

            } catch (e: Exception) {
                Log.e("ShowsFragment", "Error loading more items for category $category", e)
            } finally {
                // Frees the in-flight mark after success or failure, so later selections can fetch
                // the next page.
                categoriesLoadingItems.remove(category)
            }
        }
    }

    private fun setupEventListeners() {
        onItemViewClickedListener = OnItemViewClickedListener { _, item, _, _ ->
            if (item is Series) {
                // The selected Series travels to SeriesInfoActivity under the "SERIES" extra.
                val intent = Intent(activity, SeriesInfoActivity::class.java).apply {
                    putExtra("SERIES", item)
                }
                startActivity(intent)
            }
        }

        onItemViewSelectedListener = object : OnItemViewSelectedListener {
            override fun onItemSelected(itemViewHolder: Presenter.ViewHolder?, item: Any?, rowViewHolder: RowPresenter.ViewHolder?, row: Row?) {
                // Track position
                currentAdapter?.let { adapter ->
                    for (i in 0 until adapter.size()) {
                        if (adapter.get(i) == row) {
                            currentRowIndex = i
                            if (row is ListRow) {
                                val rowAdapter = row.adapter as? ArrayObjectAdapter
                                rowAdapter?.let {
                                    for (j in 0 until it.size()) {
                                        if (it.get(j) == item) {
                                            currentItemIndex = j
                                            break
                                        }
                                    }
                                }
                            }
                            break
                        }
                    }
                }

                // While a category page loads, both kinds of paging check are skipped, item paging
                // included.
                if (isLoading) return

                val rowsAdapter = adapter as? ArrayObjectAdapter ?: return
                val listRow = row as? ListRow ?: return

                val rowIndex = rowsAdapter.indexOf(listRow)
                val seriesAdapter = listRow.adapter as? ArrayObjectAdapter
                val itemIndex = seriesAdapter?.indexOf(item) ?: -1

                val totalRows = rowsAdapter.size()
                // The status row is subtracted. Example: 81 rows (status plus 80) and row index 65
                // give 80 categories, 15 remaining and 15 <= 20, so another page loads.
                val actualCategoryCount = totalRows - 1
                val remainingCategories = actualCategoryCount - rowIndex
                val shouldLoadMoreCategories = remainingCategories <= 20

                val totalItemsInCategory = seriesAdapter?.size() ?: 0
                // In a 10-card row, index 5 or higher triggers (5 >= 10 - 5) and indexes 0 to 4 do
                // not. On the empty status row the index is -1 and the condition also holds, but
                // the item is not a Series there.
                val shouldLoadMoreItems = itemIndex >= (totalItemsInCategory - 5)

                // Debug logging
                Log.d("ShowsFragment", "Row index: $rowIndex, Total rows: ${rowsAdapter.size()}, Actual categories: $actualCategoryCount, Remaining: $remainingCategories, Has more: $hasMoreCategories, Loading: $isLoading")

                if (shouldLoadMoreCategories && hasMoreCategories && !isLoading) {
                    Log.d("ShowsFragment", "Triggering loadMoreCategories()")
                    loadMoreCategories()
                }

                if (shouldLoadMoreItems && item is Series) {
                    // loadMoreItemsForCategory finds the row by header name, which is the
                    // series' category.
                    val category = item.category_id
                    category?.let { loadMoreItemsForCategory(it) }
                }
            }
        }
    }

    /**
     * The index passed to the item listener follows the order of the options array.
     */
    private fun showSeriesOptionsDialog(series: Series) {
        val options = arrayOf("Add to Favorites", "Series Details")

        AlertDialog.Builder(requireContext())
            .setTitle(series.name ?: "Series Options")
            .setItems(options) { _, which ->
                when (which) {
                    // toggleSeriesFavorite always writes true for this series.
                    0 -> toggleSeriesFavorite(series)
                    1 -> {
                        val intent = Intent(activity, SeriesInfoActivity::class.java).apply {
                            putExtra("SERIES", series)
                        }
                        startActivity(intent)
                    }
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun toggleSeriesFavorite(series: Series) {
        // This standalone IO scope is outside lifecycleScope, so the job keeps running after the
        // fragment is destroyed. If the fragment is detached by then, requireContext throws and
        // the catch shows nothing, because context is null.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val dao = AppDatabase.getDatabase(requireContext()).seriesDao()
                dao.setFavorite(series.series_id, true)

                withContext(Dispatchers.Main) {
                    Toast.makeText(requireContext(), "Added to favorites", Toast.LENGTH_SHORT).show()
                }

            } catch (e: Exception) {
                Log.e("ShowsFragment", "Error adding series to favorites", e)
                withContext(Dispatchers.Main) {
                    Toast.makeText(context ?: return@withContext, "Error updating favorites", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Looks up Leanback's headers list inside the headers dock fragment and focuses the child at
     * currentRowIndex, or the first child if that index is out of range. Any exception is only
     * logged.
     */
    fun focusOnCurrentHeader() {
        try {
            val headersFragment = childFragmentManager.findFragmentById(androidx.leanback.R.id.browse_headers_dock)
            headersFragment?.view?.findViewById<ViewGroup>(androidx.leanback.R.id.browse_headers)?.let { headersView ->
                if (currentRowIndex < headersView.childCount) {
                    val header = headersView.getChildAt(currentRowIndex)
                    if (header != null) {
                        header.requestFocus()
                        Log.d("ShowsFragment", "Focused on header at index: $currentRowIndex")
                        return
                    }
                }
                if (headersView.childCount > 0) {
                    headersView.getChildAt(0)?.requestFocus()
                    Log.d("ShowsFragment", "Focused on first header as fallback")
                }
            }
        } catch (e: Exception) {
            Log.e("ShowsFragment", "Error focusing on header", e)
        }
    }
}
