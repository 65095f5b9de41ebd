/*
 * Fills the leanback details description. Movies and series show their name and plot, and channels
 * show their name and group.
 */
package com.example.mytvapplication

import androidx.leanback.widget.AbstractDetailsDescriptionPresenter

class DetailsDescriptionPresenter : AbstractDetailsDescriptionPresenter() {
    
    override fun onBindDescription(viewHolder: ViewHolder, item: Any) {
        // Any other item type leaves the title and body unchanged.
        when (item) {
            is Movie -> {
                viewHolder.title.text = item.name
                // A missing plot shows an empty body, not the text "null".
                viewHolder.body.text = item.plot ?: ""
            }
            is Series -> {
                viewHolder.title.text = item.name
                viewHolder.body.text = item.plot ?: ""
            }
            is Channel -> {
                viewHolder.title.text = item.name ?: "Unknown Channel"
                viewHolder.body.text = item.group ?: ""
            }
        }
    }
}
