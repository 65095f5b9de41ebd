/*
 * Shows a leanback details screen for one Movie from the intent, hosting a DetailsSupportFragment
 * in the content view and giving it a single overview row.
 */
package com.example.mytvapplication

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.leanback.app.DetailsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.DetailsOverviewRow
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter

/**
 * Details screen for the Movie passed in the "Movie" extra: its title and plot through
 * DetailsDescriptionPresenter.
 */
class DetailsActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra, or one that isn't a Movie, closes the screen before any fragment is
        // added.
        val movie = intent.getSerializableExtra("Movie") as? Movie ?: run {
            finish()
            return
        }
        // The fragment takes its rows once it is attached; after a restart it is restored itself.
        val fragment = supportFragmentManager.findFragmentById(android.R.id.content) as? DetailsSupportFragment
            ?: DetailsSupportFragment().also {
                // commitNow runs the transaction at once instead of queuing it.
                supportFragmentManager.beginTransaction().replace(android.R.id.content, it).commitNow()
            }
        fragment.adapter = ArrayObjectAdapter(FullWidthDetailsOverviewRowPresenter(DetailsDescriptionPresenter())).apply {
            add(DetailsOverviewRow(movie))
        }
    }
}
