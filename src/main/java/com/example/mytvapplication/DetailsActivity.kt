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
        val movie = intent.getSerializableExtra("Movie") as? Movie ?: run {
            finish()
            return
        }
        if (savedInstanceState == null) {
            val fragment = DetailsSupportFragment()
            fragment.adapter = ArrayObjectAdapter(FullWidthDetailsOverviewRowPresenter(DetailsDescriptionPresenter())).apply {
                add(DetailsOverviewRow(movie))
            }
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, fragment)
                .commit()
        }
    }
}
