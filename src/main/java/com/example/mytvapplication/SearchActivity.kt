/*
 * Runs a TV search screen that looks up movies, series and channels in the app's database as the
 * user types or submits. Text changes go through a 350 ms debounce into
 * updateSearchResultsFromText, while an IME action or Enter goes to performSearch; both parse the
 * text into SearchParams, run the three DAO extension searches in parallel on the IO dispatcher
 * and store the lists in fields that displaySearchResults turns into SearchCategory rows. The
 * outer RecyclerView shows one row per category, and each result row nests a horizontal
 * RecyclerView of cards from SearchItemsAdapter. A card click opens a details or playback screen,
 * and the menu or info key or a held center key opens an options dialog that can mark the item
 * favorite. searchJob is the shared handle that each new keystroke or search cancels, so a
 * superseded query does not overwrite newer results.
 */
package com.example.mytvapplication

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds both the screen state and its adapters; the adapters are inner classes so they can call
 * handleItemClick and showSearchItemOptionsDialog on this activity.
 */
class SearchActivity : FragmentActivity() {
    private lateinit var searchInput: EditText
    private lateinit var searchResultsList: RecyclerView

    // Search results data
    private var moviesResults: List<Movie> = emptyList()
    /**
     * These lists and moviesResults above are cleared at the start of each search, filled on the
     * main thread from the awaited queries and read by displaySearchResults, so whatever a failed
     * or partial search leaves in them is what gets shown.
     */
    private var showsResults: List<Series> = emptyList()
    private var channelsResults: List<Channel> = emptyList()
    
    // Debounce mechanism for text input
    private var searchJob: Job? = null
    
    // Search parameters for optimized queries
    data class SearchParams(
        val originalQuery: String,
        val words: List<String>,
        val hasCategoryFilter: Boolean,
        val hasGroupFilter: Boolean,
        val hasRatingFilter: Boolean,
        val limit: Int
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        searchInput = findViewById(R.id.search_input)
        searchResultsList = findViewById(R.id.search_results_list)
        
        searchResultsList.layoutManager = LinearLayoutManager(this)
        /**
         * The adapter starts empty and is never replaced; updateSearchResults casts the list's
         * adapter to this type, so installing a different adapter would make that cast throw.
         * Until the first update the list shows nothing.
         */
        searchResultsList.adapter = SearchCategoriesAdapter(emptyList())
        
        // Allow vertical scrolling
        searchResultsList.setHasFixedSize(false)
        searchResultsList.isNestedScrollingEnabled = true
        /**
         * Turns off the edge glow at the ends of the vertical list; each nested card list sets the
         * same.
         */
        searchResultsList.overScrollMode = View.OVER_SCROLL_NEVER
        
        // Add item decoration
        searchResultsList.addItemDecoration(object : RecyclerView.ItemDecoration() {})
        
        /**
         * setupSearchInput requests focus for the text box, so the screen opens with input focus
         * on the search field rather than the list.
         */
        setupSearchInput()
        
        // Check if database has content
        checkDatabaseContent()
        
        // Set up focus handling for the main search results list
        searchResultsList.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // When the list gets focus, ensure the first item can receive focus
                val focusedChild = searchResultsList.findFocus()
                // findFocus returns the focused view inside the list, or null when focus sits on
                // the list itself; only then is row 0 consulted. The ?. chain does nothing when
                // row 0 has no view holder yet or holds no focused view.
                if (focusedChild == null) {
                    val firstChild = searchResultsList.findViewHolderForAdapterPosition(0)
                    firstChild?.itemView?.findFocus()?.requestFocus()
                }
            }
        }
        
        // Key events on the list are not consumed here
        searchResultsList.setOnKeyListener { _, keyCode, _ ->
            when (keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    false // Let the activity handle back
                }
                else -> false
            }
        }
    }
    
    /**
     * Back never returns to the previous screen here: it opens ChoiceActivity and finishes this
     * one, and super.onBackPressed is not called.
     */
    override fun onBackPressed() {
        // Return to Choice activity
        val choiceIntent = Intent(this, ChoiceActivity::class.java)
        // With CLEAR_TOP, an existing ChoiceActivity in the task is brought back with every
        // activity above it removed, instead of a second copy being stacked on top.
        choiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(choiceIntent)
        // finish removes this activity even when the task holds no earlier ChoiceActivity for
        // CLEAR_TOP to clear up to.
        finish()
    }
    
    private fun setupSearchInput() {
        searchInput.requestFocus()

        // Add TextWatcher to trigger a search after 0.35 seconds of no typing
        searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Each change cancels the pending job and starts a new 350 ms wait. Typing a, b and c
            // 100 ms apart cancels the first two waits, and one search runs for "abc" 350 ms after
            // the last key. delay ends early when its job is cancelled, so a cancelled wait never
            // reaches the search.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Cancel any pending search job
                searchJob?.cancel()
                
                // Create a new job with debounce logic
                searchJob = CoroutineScope(Dispatchers.Main).launch {
                    // Wait for 350ms (0.35 seconds) of no typing
                    delay(350)
                    
                    // Check if the job was cancelled during the delay
                    if (this.isActive) {
                        // Perform search with the current text
                        updateSearchResultsFromText(s.toString())
                    }
                }
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        // Any of these three IME actions submits at once, bypassing the debounce; returning true
        // tells the editor the action was handled.
        searchInput.setOnEditorActionListener { _, actionId, event ->
            when (actionId) {
                EditorInfo.IME_ACTION_SEARCH,
                EditorInfo.IME_ACTION_GO,
                EditorInfo.IME_ACTION_DONE -> {
                    handleSearchSubmission()
                    true
                }
                else -> {
                    // For other action ids, a hardware Enter still submits, but only on the press.
                    // The event is null when the action did not come from an Enter key, so the ?.
                    // comparison yields false there.
                    if (event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN) {
                        handleSearchSubmission()
                        true
                    } else {
                        false
                    }
                }
            }
        }
        
        // Handle D-pad navigation from search input
        searchInput.setOnKeyListener { _, keyCode, event ->
            when (keyCode) {
                // This branch runs on both press and release and consumes both, so the text box
                // receives neither event; focus goes to the list as a whole, whose focus listener
                // in onCreate then looks at row 0.
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    // Move focus to search results list when down is pressed
                    searchResultsList.requestFocus()
                    true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    // Move focus to the results list without consuming the event, when pressed
                    // with the cursor at the end of the text
                    if (event.action == KeyEvent.ACTION_DOWN && searchInput.selectionEnd == searchInput.text.length) {
                        searchResultsList.requestFocus()
                    }
                    false
                }
                // As in the editor-action check above, only the press submits; the release is
                // consumed too.
                KeyEvent.KEYCODE_ENTER -> {
                    if (event.action == KeyEvent.ACTION_DOWN) handleSearchSubmission()
                    true
                }
                else -> false
            }
        }
    }
    
    /**
     * The text is passed untrimmed; parseSearchQuery trims it later, and the blank check in
     * performSearch catches input made only of spaces.
     */
    private fun handleSearchSubmission() {
        val query = searchInput.text.toString()
        performSearch(query)
    }
    
    /**
     * Called by the debounce job once 350 ms pass. In that case searchJob is that same job, so the
     * cancel below only marks it cancelled; nothing after the cancel suspends, so the method runs
     * to the end and replaces searchJob with the query job. Unlike performSearch, it leaves the
     * keyboard open and shows no toast.
     */
    fun updateSearchResultsFromText(query: String) {
        // Cancel the previous search job
        searchJob?.cancel()
        
        // Clear previous results
        moviesResults = emptyList()
        showsResults = emptyList()
        channelsResults = emptyList()
        
        // Blank input, including spaces only, shows the Empty prompt and starts no query; the
        // previous results were already cleared above.
        if (query.isBlank()) {
            showEmptyState()
            return
        }
        
        // Show loading state
        showLoadingState()
        
        // Query the database for matching content with parallel queries
        searchJob = CoroutineScope(Dispatchers.Main).launch {
            // The coroutine runs on Main so the result fields and the list are touched only on the
            // UI thread; only the DAO calls move to IO.
            try {
                val db = AppDatabase.getDatabase(this@SearchActivity)
                
                // Parse search query for advanced filtering
                val searchParams = parseSearchQuery(query)
                
                // Execute all queries in parallel
                val moviesDeferred = async(Dispatchers.IO) {
                    // All three async blocks start before any await, so the movie, series and
                    // channel queries overlap. The search functions are extension members of this
                    // activity, called here with each DAO as receiver.
                    db.movieDao().searchMoviesWithFilters(searchParams)
                }
                val showsDeferred = async(Dispatchers.IO) {
                    db.seriesDao().searchSeriesWithFilters(searchParams)
                }
                val channelsDeferred = async(Dispatchers.IO) {
                    db.channelDao().searchChannelsWithFilters(searchParams)
                }
                
                // Update UI with results
                moviesResults = moviesDeferred.await()
                // The awaits run in a fixed order; if one throws, the lists assigned before it
                // keep their values and the later ones stay empty from the clearing step.
                showsResults = showsDeferred.await()
                channelsResults = channelsDeferred.await()
                displaySearchResults()
            } catch (e: Exception) {
                // A search cancelled by a newer one shows nothing; the newer one shows its results
                if (e is CancellationException) throw e
                // Only database or network errors are shown; otherwise show what was found
                if (e.message?.contains("database") == true || e.message?.contains("network") == true) {
                    // The test is a case-sensitive substring match on the message. A message
                    // containing "database" or "network" shows the Error row with that text; any
                    // other exception, or one with a null message, falls through to
                    // displaySearchResults.
                    showErrorState("Error searching: ${e.message}")
                } else {
                    // Shows whatever lists were assigned before the failure, or the NoResults row
                    // if none were.
                    displaySearchResults()
                }
            }
        }
    }
    
    // Parse search query for advanced filtering
    private fun parseSearchQuery(query: String): SearchParams {
        val trimmedQuery = query.trim()
        // Splits on single spaces and drops empty pieces, so "  category:action   fall " gives
        // ["category:action", "fall"]; tabs and other whitespace do not separate words.
        val words = trimmedQuery.split(" ").filter { it.isNotBlank() }
        
        // Check for advanced search operators
        val hasCategoryFilter = words.any { it.startsWith("category:") || it.startsWith("genre:") }
        // Like the category check above, each flag tests a case-sensitive prefix on any word, so
        // "Group:news" sets no flag and is searched as plain text.
        val hasGroupFilter = words.any { it.startsWith("group:") }
        val hasRatingFilter = words.any { it.startsWith("rating:") }
        
        // limit is fixed at 50 here; the name-first searches in the DAO extensions pass their own
        // limit of 20. The category and rating flags steer only the movie and series searches, and
        // the group flag only the channel search.
        return SearchParams(
            originalQuery = trimmedQuery,
            words = words,
            hasCategoryFilter = hasCategoryFilter,
            hasGroupFilter = hasGroupFilter,
            hasRatingFilter = hasRatingFilter,
            limit = 50
        )
    }
    
    // Query functions with filter support
    suspend fun MovieDao.searchMoviesWithFilters(params: SearchParams): List<Movie> {
        // The first true branch picks the DAO query: a category or genre word wins over a rating
        // word, and a query with neither goes to the name-first search. Every text argument is
        // wrapped in % on both sides before it reaches the DAO.
        return when {
            params.hasCategoryFilter -> {
                // Extract category from query
                val category = params.words.firstOrNull { it.startsWith("category:") || it.startsWith("genre:") }
                    ?.substringAfter(":")?.trim() ?: ""
                
                // Only the first category: or genre: word counts, and only its part after the
                // first colon, so "genre:drama category:action" filters on "drama". A bare
                // "category:" leaves the category blank and falls back to the whole query text,
                // here "%category:%".
                if (category.isNotBlank()) {
                    // Search with category filter
                    val cleanQuery = params.words.filter { !it.startsWith("category:") && !it.startsWith("genre:") && !it.startsWith("rating:") }.joinToString(" ")
                    // cleanQuery drops every category, genre and rating word, so "category:action
                    // rating:4 fall" searches "%fall%" within category "%action%"; the rating
                    // value is not passed on in this branch.
                    if (cleanQuery.isNotBlank()) {
                        // Both category and text search
                        this.searchMoviesByNameAndCategory("%$cleanQuery%", "%$category%", params.limit)
                    } else {
                        // Only category filter
                        this.searchMoviesByCategory("%$category%", params.limit)
                    }
                } else {
                    // Fallback to regular search
                    this.searchMoviesLimited("%${params.originalQuery}%", params.limit)
                }
            }
            // Reached only when there is no category or genre word. Only the text left after
            // removing rating: words reaches the DAO: "rating:4.5 fall" calls
            // searchMoviesByRating("%fall%", 50).
            params.hasRatingFilter -> {
                // Filter by rating
                val cleanQuery = params.words.filter { !it.startsWith("rating:") }.joinToString(" ")
                // With nothing but rating words, such as "rating:4.5", the fallback searches the
                // whole query, "%rating:4.5%".
                if (cleanQuery.isNotBlank()) {
                    this.searchMoviesByRating("%$cleanQuery%", params.limit)
                } else {
                    this.searchMoviesLimited("%${params.originalQuery}%", params.limit)
                }
            }
            else -> {
                // Name search first (up to 20 results)
                val startsWithResults = this.searchMoviesByName("%${params.originalQuery}%", 20)
                // The fallback runs only when the first query returns an empty list; any non-empty
                // result, even a single item, is returned as it is, from the call made with limit
                // 20.
                if (startsWithResults.isNotEmpty()) {
                    startsWithResults
                } else {
                    // If nothing was found, fall back to the limited search
                    this.searchMoviesLimited("%${params.originalQuery}%", params.limit)
                }
            }
        }
    }
    
    /**
     * Follows the same branch order and fallbacks as searchMoviesWithFilters, with the category
     * value passed to the genre queries of SeriesDao.
     */
    suspend fun SeriesDao.searchSeriesWithFilters(params: SearchParams): List<Series> {
        return when {
            params.hasCategoryFilter -> {
                // Extract category from query
                val category = params.words.firstOrNull { it.startsWith("category:") || it.startsWith("genre:") }
                    ?.substringAfter(":")?.trim() ?: ""
                
                if (category.isNotBlank()) {
                    // Search with category filter
                    val cleanQuery = params.words.filter { !it.startsWith("category:") && !it.startsWith("genre:") && !it.startsWith("rating:") }.joinToString(" ")
                    if (cleanQuery.isNotBlank()) {
                        // Both category and text search
                        this.searchSeriesByNameAndGenre("%$cleanQuery%", "%$category%", params.limit)
                    } else {
                        // Only category filter
                        this.searchSeriesByGenre("%$category%", params.limit)
                    }
                } else {
                    // Fallback to regular search
                    this.searchSeriesLimited("%${params.originalQuery}%", params.limit)
                }
            }
            params.hasRatingFilter -> {
                // Filter by rating
                val cleanQuery = params.words.filter { !it.startsWith("rating:") }.joinToString(" ")
                if (cleanQuery.isNotBlank()) {
                    this.searchSeriesByRating("%$cleanQuery%", params.limit)
                } else {
                    this.searchSeriesLimited("%${params.originalQuery}%", params.limit)
                }
            }
            else -> {
                // Name search first (up to 20 results)
                val startsWithResults = this.searchSeriesByName("%${params.originalQuery}%", 20)
                if (startsWithResults.isNotEmpty()) {
                    startsWithResults
                } else {
                    // If nothing was found, fall back to the limited search
                    this.searchSeriesLimited("%${params.originalQuery}%", params.limit)
                }
            }
        }
    }
    
    /**
     * Only group: words steer the channel search; category, genre and rating words are plain text
     * here, so "category:action" alone runs the name-first search for "%category:action%".
     */
    suspend fun ChannelDao.searchChannelsWithFilters(params: SearchParams): List<Channel> {
        return when {
            params.hasGroupFilter -> {
                // Extract group from query
                val group = params.words.firstOrNull { it.startsWith("group:") }
                    ?.substringAfter(":")?.trim() ?: ""
                
                // As with categories, only the first group: word counts; "group:" alone falls back
                // to the whole query, "%group:%".
                if (group.isNotBlank()) {
                    // Search with group filter
                    val cleanQuery = params.words.filter { !it.startsWith("group:") }.joinToString(" ")
                    // cleanQuery removes only group: words, so "group:news category:x" still
                    // searches names for "%category:x%", and "group:news live" calls
                    // searchChannelsByNameAndGroup("%live%", "news", 50).
                    if (cleanQuery.isNotBlank()) {
                        // Both group and text search
                        // The DAO matches the group exactly, so it gets the group as typed.
                        this.searchChannelsByNameAndGroup("%$cleanQuery%", group, params.limit)
                    } else {
                        // Only group filter
                        this.searchChannelsByGroup("%$group%", params.limit)
                    }
                } else {
                    // Fallback to regular search
                    this.searchChannelsLimited("%${params.originalQuery}%", params.limit)
                }
            }
            else -> {
                // Name search first (up to 20 results)
                val startsWithResults = this.searchChannelsByName("%${params.originalQuery}%", 20)
                // Same name-first rule as the movie search: an empty first result triggers
                // searchChannelsLimited with limit 50.
                if (startsWithResults.isNotEmpty()) {
                    startsWithResults
                } else {
                    // If nothing was found, fall back to the limited search
                    this.searchChannelsLimited("%${params.originalQuery}%", params.limit)
                }
            }
        }
    }
    
    /**
     * Runs once from onCreate. When all three tables are empty it shows the Empty prompt;
     * otherwise it changes nothing, so the list stays blank until the first search. A failure is
     * swallowed and also leaves the list as it is.
     */
    private fun checkDatabaseContent() {
        // Check if we have any data in the database
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val db = AppDatabase.getDatabase(this@SearchActivity)
                // The three counts run one after another, each in its own withContext switch to
                // IO; the comparison runs back on Main.
                val movieCount = withContext(Dispatchers.IO) {
                    db.movieDao().getMovieCount()
                }
                val seriesCount = withContext(Dispatchers.IO) {
                    db.seriesDao().getSeriesCount()
                }
                val channelCount = withContext(Dispatchers.IO) {
                    db.channelDao().getChannelCount()
                }
                
                // If no content is found, show empty state
                if (movieCount == 0 && seriesCount == 0 && channelCount == 0) {
                    showEmptyState()
                }
            } catch (e: Exception) {
                // Silent error handling
            }
        }
    }
    /**
     * Same query flow as updateSearchResultsFromText, reached by explicit submission. Its cancel
     * also stops a pending debounce job, so submitting within 350 ms of the last key runs the
     * query once. It also hides the keyboard, even for blank input, and shows a toast with the
     * query as typed.
     */
    private fun performSearch(query: String) {
        // Cancel any pending text search
        searchJob?.cancel()
        
        // Clear previous results
        moviesResults = emptyList()
        showsResults = emptyList()
        channelsResults = emptyList()
        
        // Hide keyboard
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The call needs the token of the window the input is attached to; flags 0 hides the
        // keyboard even when it was shown explicitly.
        imm.hideSoftInputFromWindow(searchInput.windowToken, 0)
        
        if (query.isBlank()) {
            showEmptyState()
            return
        }
        
        // Show search confirmation
        Toast.makeText(this, "Searching for: $query", Toast.LENGTH_SHORT).show()
        
        // Show loading state
        showLoadingState()
        
        // Query the database for matching content with parallel queries
        searchJob = CoroutineScope(Dispatchers.Main).launch {
            try {
                val db = AppDatabase.getDatabase(this@SearchActivity)
                
                // Parse search query for advanced filtering
                val searchParams = parseSearchQuery(query)
                
                // Execute all queries in parallel
                val moviesDeferred = async(Dispatchers.IO) {
                    db.movieDao().searchMoviesWithFilters(searchParams)
                }
                val showsDeferred = async(Dispatchers.IO) {
                    db.seriesDao().searchSeriesWithFilters(searchParams)
                }
                val channelsDeferred = async(Dispatchers.IO) {
                    db.channelDao().searchChannelsWithFilters(searchParams)
                }
                
                // Now update UI with results
                moviesResults = moviesDeferred.await()
                showsResults = showsDeferred.await()
                channelsResults = channelsDeferred.await()
                displaySearchResults()
            } catch (e: Exception) {
                // A search cancelled by a newer one shows nothing; the newer one shows its results
                if (e is CancellationException) throw e
                // Only database or network errors are shown; otherwise show what was found
                if (e.message?.contains("database") == true || e.message?.contains("network") == true) {
                    showErrorState("Error searching: ${e.message}")
                } else {
                    displaySearchResults()
                }
            }
        }
    }
    
    /**
     * Builds the outer list from the three result fields in a fixed order: an optional tips row,
     * then Movies, TV Shows and Channels, each added only when non-empty.
     */
    private fun displaySearchResults() {
        // Build categories list with ALL results (for scrolling)
        val categories = mutableListOf<SearchCategory>()
        
        // Check if we have too many results and should show tips instead
        val totalResults = moviesResults.size + showsResults.size + channelsResults.size
        // For example, 50 movies, 40 shows and 15 channels give 105, so the tips row comes first;
        // a total of exactly 100 does not add it. The tips are added alongside the results, not in
        // place of them.
        val shouldShowTips = totalResults > 100 // Show tips if we have more than 100 results
        
        if (shouldShowTips) {
            // Add search tips as first category
            categories.add(SearchCategory.SearchTips)
        }
        
        // Add ALL movie results
        if (moviesResults.isNotEmpty()) {
            categories.add(SearchCategory.Movies(moviesResults))
        }
        
        // Add ALL show results
        if (showsResults.isNotEmpty()) {
            categories.add(SearchCategory.Shows(showsResults))
        }
        
        // Add ALL channel results
        if (channelsResults.isNotEmpty()) {
            categories.add(SearchCategory.Channels(channelsResults))
        }
        
        // If no results found, show the no-results message
        if (categories.isEmpty() || (categories.size == 1 && categories.first() is SearchCategory.SearchTips)) {
            // NoResults is added when none of the three lists had items.
            categories.add(SearchCategory.NoResults)
        }
        
        // Update the main search results list
        updateSearchResults(categories)
    }
    
    /**
     * The entity types are written with full package names because inside this class a bare Movie
     * or Channel would resolve to the nested class of that name.
     */
    sealed class SearchResultItem {
        data class Movie(val movie: com.example.mytvapplication.Movie) : SearchResultItem()
        data class Show(val show: com.example.mytvapplication.Series) : SearchResultItem()
        data class Channel(val channel: com.example.mytvapplication.Channel) : SearchResultItem()
        data class Header(val title: String) : SearchResultItem()
        data class Text(val text: String) : SearchResultItem()
    }
    
    /**
     * One row of the outer list. The three list variants become a title plus a horizontal card
     * list; the object variants and Error become a title plus a message.
     * SearchCategoriesAdapter.onBindViewHolder has a branch for each of the eight.
     */
    sealed class SearchCategory {
        data class Movies(val movies: List<com.example.mytvapplication.Movie>) : SearchCategory()
        data class Shows(val shows: List<com.example.mytvapplication.Series>) : SearchCategory()
        data class Channels(val channels: List<com.example.mytvapplication.Channel>) : SearchCategory()
        object Empty : SearchCategory()
        object NoResults : SearchCategory()
        object SearchTips : SearchCategory()
        object Loading : SearchCategory()
        data class Error(val message: String) : SearchCategory()
    }
    
    /**
     * One card in a horizontal list; handleItemClick, showSearchItemOptionsDialog and the card
     * binder all branch on these three cases.
     */
    sealed class SearchItem {
        data class Movie(val movie: com.example.mytvapplication.Movie) : SearchItem()
        data class Show(val show: com.example.mytvapplication.Series) : SearchItem()
        data class Channel(val channel: com.example.mytvapplication.Channel) : SearchItem()
    }
    
    /**
     * Each state helper replaces the whole outer list with a single message row, so any result
     * rows on screen are dropped.
     */
    private fun showLoadingState() {
        val categories = listOf(SearchCategory.Loading)
        updateSearchResults(categories)
    }
    
    private fun showEmptyState() {
        val categories = listOf(SearchCategory.Empty)
        updateSearchResults(categories)
    }
    
    /**
     * Shows the tips row alone, with no result rows under it.
     */
    private fun showSearchTips() {
        val categories = listOf(SearchCategory.SearchTips)
        updateSearchResults(categories)
    }
    
    private fun showErrorState(errorMessage: String) {
        val categories = listOf(SearchCategory.Error(errorMessage))
        updateSearchResults(categories)
    }
    
    /**
     * Every change to the outer list goes through here and must run on the main thread; each
     * caller in this activity does.
     */
    private fun updateSearchResults(categories: List<SearchCategory>) {
        // Update the RecyclerView with search results
        val adapter = searchResultsList.adapter as SearchCategoriesAdapter
        // updateCategories only swaps the list reference, so notifyDataSetChanged is what makes
        // RecyclerView rebind. It rebinds every row, and each rebind also rebuilds that row's
        // nested card list.
        adapter.updateCategories(categories)
        adapter.notifyDataSetChanged()
    }
    
    /**
     * Outer adapter with a single view type: each row is a bare vertical LinearLayout whose
     * children are rebuilt on every bind from the SearchCategory at that position.
     */
    inner class SearchCategoriesAdapter(private var categories: List<SearchCategory>) : 
        RecyclerView.Adapter<SearchCategoriesAdapter.ViewHolder>() {
        
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
        
        fun updateCategories(newCategories: List<SearchCategory>) {
            categories = newCategories
        }
        
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LinearLayout(parent.context).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                // Padding and sizes set in code in this file are plain pixels, not dp, so rows
                // look smaller on higher-density screens.
                setPadding(0, 20, 0, 20)
            }
            return ViewHolder(view)
        }
        
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val categoryView = holder.itemView as LinearLayout
            // A recycled row may still hold views from a different category, so they are removed
            // before the new ones are added.
            categoryView.removeAllViews()
            
            val category = categories[position]
            when (category) {
                is SearchCategory.Movies -> {
                    // Add category title
                    val title = "Movies (${category.movies.size})"
                    // Titles show the list size, such as "Movies (50)", and each entity is wrapped
                    // in a SearchItem for the shared card adapter.
                    val items = category.movies.map { SearchItem.Movie(it) }
                    createCategoryView(categoryView, title, items)
                }
                is SearchCategory.Shows -> {
                    // Add category title
                    val title = "TV Shows (${category.shows.size})"
                    val items = category.shows.map { SearchItem.Show(it) }
                    createCategoryView(categoryView, title, items)
                }
                is SearchCategory.Channels -> {
                    // Add category title
                    val title = "TV Channels (${category.channels.size})"
                    val items = category.channels.map { SearchItem.Channel(it) }
                    createCategoryView(categoryView, title, items)
                }
                is SearchCategory.NoResults -> {
                    createMessageView(categoryView, "No Results", "No content found matching your search")
                }
                is SearchCategory.Empty -> {
                    createMessageView(categoryView, "Search", "Type to search movies, shows, and channels...")
                }
                is SearchCategory.Loading -> {
                    createMessageView(categoryView, "Searching", "Loading search results...")
                }
                is SearchCategory.Error -> {
                    createMessageView(categoryView, "Error", category.message)
                }
                is SearchCategory.SearchTips -> {
                    // createMessageView replaces the text for the "Search Tips" title with its own
                    // copy, so the message passed here is not what appears; edits to the tips take
                    // effect only in createMessageView.
                    createMessageView(categoryView, "Search Tips", 
                        "Too many results found! Try these search tips:\n\n" +
                        "• Use specific keywords: 'fall movie' instead of just 'fall'\n" +
                        "• Filter by category: 'category:action fall' or 'genre:drama'\n" +
                        "• Filter by rating: 'rating:4.5 fall' for high-rated content\n" +
                        "• Filter by group: 'group:sports' for channel groups\n" +
                        "• Use quotes for exact phrases: '\"fall movie\"'\n\n" +
                        "Examples:\n" +
                        "• 'category:action fall' - Action movies with 'fall'\n" +
                        "• 'genre:drama rating:4.5' - High-rated dramas\n" +
                        "• 'group:news' - News channels")
                }
            }
        }
        
        /**
         * A new horizontal RecyclerView with its own layout manager and adapter is built on each
         * bind, so the scroll position inside a row resets to the start whenever the outer list
         * rebinds.
         */
        private fun createCategoryView(categoryView: LinearLayout, title: String, items: List<SearchItem>) {
            // Add category title
            val titleView = TextView(categoryView.context).apply {
                text = title
                setTextColor(0xFFFFFF00.toInt())
                textSize = 20f
                setPadding(20, 10, 20, 10)
            }
            categoryView.addView(titleView)
            
            // Add items in horizontal scrolling list - allow full scrolling
            val itemsRecyclerView = RecyclerView(categoryView.context).apply {
                layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                // ::handleItemClick is bound to the enclosing SearchActivity, which this inner
                // adapter can reach.
                adapter = SearchItemsAdapter(items, ::handleItemClick)
                setPadding(20, 0, 20, 0)
                setHasFixedSize(false) // Allow dynamic sizing
                isNestedScrollingEnabled = true
                overScrollMode = View.OVER_SCROLL_NEVER
                
                // Fixed height for the horizontal list
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    350
                )
                
                // Add item decoration
                addItemDecoration(object : RecyclerView.ItemDecoration() {})
            }
            categoryView.addView(itemsRecyclerView)
        }
        
        /**
         * Used for every row that is not a result list: a yellow title over a gray body text.
         */
        private fun createMessageView(categoryView: LinearLayout, title: String, message: String) {
            // Add message title
            val titleView = TextView(categoryView.context).apply {
                text = title
                setTextColor(0xFFFFFF00.toInt())
                textSize = 20f
                setPadding(20, 10, 20, 10)
            }
            categoryView.addView(titleView)
            
            // Add message content
            val messageView = TextView(categoryView.context).apply {
                // The title string decides the text, so any row titled "Search Tips" shows this
                // copy and ignores message.
                text = if (title == "Search Tips") {
                    "Too many results found! Try these search tips:\n\n" +
                    "• Use specific keywords: 'fall movie' instead of just 'fall'\n" +
                    "• Filter by category: 'category:action fall' or 'genre:drama'\n" +
                    "• Filter by rating: 'rating:4.5 fall' for high-rated content\n" +
                    "• Filter by group: 'group:sports' for channel groups\n" +
                    "• Use quotes for exact phrases: '\"fall movie\"'\n\n" +
                    "Examples:\n" +
                    "• 'category:action fall' - Action movies with 'fall'\n" +
                    "• 'genre:drama rating:4.5' - High-rated dramas\n" +
                    "• 'group:news' - News channels"
                } else message
                setTextColor(0xFF888888.toInt())
                textSize = 16f
                setPadding(20, 10, 20, 10)
                // Line height becomes 1.2 times the font's line height plus 4 px.
                setLineSpacing(4f, 1.2f) // Improve line spacing for readability
            }
            categoryView.addView(messageView)
        }
        
        override fun getItemCount(): Int = categories.size
    }
    
    /**
     * Card adapter for one category row. It is private and inner so it can open the options dialog
     * on the activity, and it receives the click action as a function.
     */
    private inner class SearchItemsAdapter(
        private val items: List<SearchItem>,
        private val onItemClick: (SearchItem) -> Unit
    ) : RecyclerView.Adapter<SearchItemsAdapter.ViewHolder>() {
        
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
        
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = FrameLayout(parent.context).apply {
                // Each card is 220 by 320 px; with 10 px padding on each side the content is 200
                // px wide, matching the 200 px poster height and the 200 by 200 Glide override
                // below.
                layoutParams = ViewGroup.LayoutParams(220, 320)
                setPadding(10, 10, 10, 10)
                
                // Ensure the item can receive focus properly
                isFocusable = true
                // Being focusable in touch mode, an unfocused card takes focus on its first tap
                // and runs its click listener only on a later tap. The #333333 set next is the
                // same as the unfocused color in the focus listener of onBindViewHolder.
                isFocusableInTouchMode = true
                
                // Default (unfocused) background
                setBackgroundColor(Color.parseColor("#333333"))
            }
            return ViewHolder(view)
        }
        
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val cardView = holder.itemView as FrameLayout
            val item = items[position]
            
            // Recycled cards keep their old children, so they are cleared first; the three
            // listeners below are replaced on every bind.
            cardView.removeAllViews()
            
            // Create card content based on item type
            when (item) {
                is SearchItem.Movie -> {
                    // Null names and ratings get text fallbacks; the movie id is always part of
                    // the subtitle.
                    val subtitle = "ID: ${item.movie.stream_id} | Rating: ${item.movie.rating ?: "N/A"}"
                    val name = item.movie.name ?: "Unknown Movie"
                    createCardContent(cardView, name, subtitle, item.movie.stream_icon)
                }
                is SearchItem.Show -> {
                    val name = item.show.name ?: "Unknown Show"
                    val subtitle = "Genre: ${item.show.genre ?: "N/A"}"
                    createCardContent(cardView, name, subtitle, item.show.cover)
                }
                is SearchItem.Channel -> {
                    val name = item.channel.name ?: "Unknown Channel"
                    val subtitle = item.channel.group ?: "Live TV"
                    createCardContent(cardView, name, subtitle, item.channel.logoUrl)
                }
            }
            
            // The position is read at click time, not captured at bind, so a card moved by a later
            // change opens the item now at its position; the NO_POSITION and range checks skip a
            // click on a card that is being removed.
            cardView.setOnClickListener {
                holder.adapterPosition.let { pos ->
                    if (pos != RecyclerView.NO_POSITION && pos < items.size) {
                        onItemClick(items[pos])
                    }
                }
            }
            // Menu/info key or a held center/enter key opens the options dialog
            cardView.setOnKeyListener { _, keyCode, event ->
                val isMenuKey = keyCode == KeyEvent.KEYCODE_MENU || 
                               keyCode == KeyEvent.KEYCODE_INFO
                // A long press is detected from key repeats: the first ACTION_DOWN has repeatCount
                // 0 and is left to the normal click, and only the auto-repeated presses while the
                // key is held count.
                val isLongPress = (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) && event.action == KeyEvent.ACTION_DOWN && event.repeatCount > 0
            
                // && binds tighter than ||, so this reads as (menu or info key on press) or a held
                // center or Enter key.
                if (isMenuKey && event.action == KeyEvent.ACTION_DOWN || isLongPress) {
                    holder.adapterPosition.let { pos ->
                        if (pos != RecyclerView.NO_POSITION && pos < items.size) {
                            // The event is consumed only when a dialog opens; a stale position
                            // returns false and lets the key through.
                            showSearchItemOptionsDialog(items[pos])
                            true
                        } else {
                            false
                        }
                    }
                } else {
                    false
                }
            }
            // Add focus change listener for visual feedback
            cardView.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    // Focus is shown only by background color: orange while focused, back to
                    // #333333 when focus leaves.
                    cardView.setBackgroundColor(Color.parseColor("#FF6B35"))
                } else {
                    cardView.setBackgroundColor(Color.parseColor("#333333"))
                }
            }
        }
        
        /**
         * Stacks three children in the FrameLayout: a 200 px poster at the top, then two
         * bottom-aligned labels, where the title's 50 px bottom margin lifts it above the
         * subtitle's 10 px margin.
         */
        private fun createCardContent(cardView: FrameLayout, title: String, subtitle: String, imageUrl: String?) {
            // Add poster image
            val posterView = ImageView(cardView.context).apply {
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    200
                )
                scaleType = ImageView.ScaleType.CENTER_CROP
            }
            cardView.addView(posterView)
            
            // Add title overlay
            val titleView = TextView(cardView.context).apply {
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = android.view.Gravity.BOTTOM
                    setMargins(10, 0, 10, 50)
                }
                text = title
                setTextColor(0xFFFFFFFF.toInt())
                textSize = 14f
                setBackgroundColor(Color.parseColor("#80000000"))
                setPadding(10, 5, 10, 5)
            }
            cardView.addView(titleView)
            
            // Add subtitle
            val subtitleView = TextView(cardView.context).apply {
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = android.view.Gravity.BOTTOM
                    setMargins(10, 0, 10, 10)
                }
                text = subtitle
                setTextColor(0xFFCCCCCC.toInt())
                textSize = 12f
                setBackgroundColor(Color.parseColor("#80000000"))
                setPadding(10, 5, 10, 5)
            }
            cardView.addView(subtitleView)
            
            // Load image with Glide, or show a gray placeholder when there is no URL
            if (!imageUrl.isNullOrBlank()) {
                // Glide shows gray while loading and on failure, decodes to 200 by 200 px with
                // center crop, and keeps both the original and the resized image in its disk
                // cache. The poster view is new on each bind, so a load started for a recycled
                // card targets a view already removed, not this one.
                Glide.with(cardView.context)
                    .load(imageUrl)
                    .apply(RequestOptions()
                        .centerCrop()
                        .placeholder(ColorDrawable(Color.GRAY))
                        .error(ColorDrawable(Color.GRAY))
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .override(200, 200))
                    .into(posterView)
            } else {
                // Null or blank URLs skip Glide and show the same gray that Glide uses as its
                // placeholder.
                posterView.setImageDrawable(ColorDrawable(Color.GRAY))
            }
        }
        
        override fun getItemCount(): Int = items.size
    }
    
    /**
     * Movies and series open their info screens with the whole entity as an extra, which an
     * Intent.putExtra overload must accept; channels go straight to playback with only the stream
     * URL.
     */
    fun handleItemClick(item: SearchItem) {
        when (item) {
            is SearchItem.Movie -> {
                val intent = Intent(this, MovieInfoActivity::class.java)
                // Extra keys are case-sensitive strings the receiving activity must read back:
                // "MOVIE" here, while the options dialog sends "Movie" to DetailsActivity.
                intent.putExtra("MOVIE", item.movie)
                startActivity(intent)
            }
            is SearchItem.Show -> {
                val intent = Intent(this, SeriesInfoActivity::class.java)
                intent.putExtra("SERIES", item.show)
                startActivity(intent)
            }
            is SearchItem.Channel -> {
                val intent = Intent(this, PlaybackActivity::class.java)
                intent.putExtra("CHANNEL_URL", item.channel.streamUrl)
                startActivity(intent)
            }
        }
    }

    /**
     * Builds a list dialog per item type. The which index follows the order of the options array,
     * so the array and the when branches must change together. Cancel only dismisses the dialog.
     */
    private fun showSearchItemOptionsDialog(item: SearchItem) {
        when (item) {
            is SearchItem.Movie -> {
                val options = arrayOf<CharSequence>("Add to Favorites", "Play Movie", "Movie Details")
                AlertDialog.Builder(this)
                    .setTitle(item.movie.name ?: "Movie Options")
                    .setItems(options) { _, which ->
                        when (which) {
                            0 -> toggleMovieFavorite(item.movie)
                            1 -> {
                                val intent = Intent(this@SearchActivity, PlaybackActivity::class.java)
                                // Playback gets the movie's stream_id converted to text under
                                // MOVIE_URL, while channels send their streamUrl under
                                // CHANNEL_URL.
                                intent.putExtra("MOVIE_URL", item.movie.stream_id.toString())
                                startActivity(intent)
                            }
                            2 -> {
                                val intent = Intent(this@SearchActivity, DetailsActivity::class.java)
                                intent.putExtra("Movie", item.movie)
                                startActivity(intent)
                            }
                        }
                    }
                    .setNegativeButton("Cancel", null)
                    .show()
            }
            is SearchItem.Show -> {
                val options = arrayOf<CharSequence>("Add to Favorites", "Play Series", "Series Details")
                AlertDialog.Builder(this)
                    .setTitle(item.show.name ?: "Series Options")
                    .setItems(options) { _, which ->
                        when (which) {
                            0 -> toggleSeriesFavorite(item.show)
                            1 -> {
                                val intent = Intent(this@SearchActivity, PlaybackActivity::class.java)
                                // Series playback sends series_id as text under SERIES_URL;
                                // details reuse the same SeriesInfoActivity and SERIES key as a
                                // card click.
                                intent.putExtra("SERIES_URL", item.show.series_id.toString())
                                startActivity(intent)
                            }
                            2 -> {
                                val intent = Intent(this@SearchActivity, SeriesInfoActivity::class.java)
                                intent.putExtra("SERIES", item.show)
                                startActivity(intent)
                            }
                        }
                    }
                    .setNegativeButton("Cancel", null)
                    .show()
            }
            is SearchItem.Channel -> {
                val options = arrayOf<CharSequence>("Add to Favorites", "Play Channel")
                AlertDialog.Builder(this)
                    .setTitle(item.channel.name ?: "Channel Options")
                    .setItems(options) { _, which ->
                        when (which) {
                            // Channels have only two options, so which is 0 or 1 here.
                            0 -> toggleChannelFavorite(item.channel)
                            1 -> {
                                val intent = Intent(this@SearchActivity, PlaybackActivity::class.java)
                                intent.putExtra("CHANNEL_URL", item.channel.streamUrl)
                                startActivity(intent)
                            }
                        }
                    }
                    .setNegativeButton("Cancel", null)
                    .show()
            }
        }
    }
    
    /**
     * Marks a movie as favorite and reports the outcome on the main thread.
     */
    private fun toggleMovieFavorite(movie: Movie) {
        // The coroutine starts on IO because the DAO call is made directly in it, and switches to
        // Main only to show the toast.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val db = AppDatabase.getDatabase(this@SearchActivity)
                val dao = db.movieDao()
                
                // Always add to favorites when this function is called
                dao.setFavorite(movie.stream_id, true)
                
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@SearchActivity, "Movie added to favorites", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // Any exception is logged under the tag SearchActivity and reported with a toast;
                // none reaches the caller, which returns as soon as the coroutine is launched.
                android.util.Log.e("SearchActivity", "Error adding movie to favorites", e)
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@SearchActivity, "Failed to add movie to favorites", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    
    /**
     * Marks a series as favorite and reports the outcome on the main thread.
     */
    private fun toggleSeriesFavorite(series: Series) {
        // Same flow as the movie version, keyed by series_id on SeriesDao.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val db = AppDatabase.getDatabase(this@SearchActivity)
                val dao = db.seriesDao()
                
                // Always add to favorites when this function is called
                dao.setFavorite(series.series_id, true)
                
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@SearchActivity, "Series added to favorites", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                android.util.Log.e("SearchActivity", "Error adding series to favorites", e)
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@SearchActivity, "Failed to add series to favorites", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    
    /**
     * Marks a channel as favorite and reports the outcome on the main thread.
     */
    private fun toggleChannelFavorite(channel: Channel) {
        // Same flow as the movie version, keyed by the channel's id on ChannelDao.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val db = AppDatabase.getDatabase(this@SearchActivity)
                val dao = db.channelDao()
                
                // Always add to favorites when this function is called
                dao.setFavorite(channel.id, true)
                
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@SearchActivity, "Channel added to favorites", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                android.util.Log.e("SearchActivity", "Error adding channel to favorites", e)
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@SearchActivity, "Failed to add channel to favorites", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
