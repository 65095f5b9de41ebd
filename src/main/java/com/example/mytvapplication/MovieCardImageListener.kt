/*
 * Glide listener that makes the card show its image once a load ends, whether it failed or
 * succeeded.
 */
package com.example.mytvapplication

import android.graphics.drawable.Drawable
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

/**
 * Listener for Glide request states
 */
class MovieCardImageListener(private val cardView: CustomImageCardView) : RequestListener<Drawable> {
    override fun onLoadFailed(e: GlideException?, model: Any?,
                             target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
        cardView.forceShowImage()
        // Returning false lets Glide still pass the failure on to the target.
        return false
    }
    
    override fun onResourceReady(resource: Drawable, model: Any?, target: Target<Drawable>?, 
                              dataSource: DataSource, isFirstResource: Boolean): Boolean {
        cardView.forceShowImage()
        // False lets Glide set the drawable on the target as usual.
        return false
    }
}
