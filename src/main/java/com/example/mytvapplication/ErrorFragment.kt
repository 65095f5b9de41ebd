/*
 * Leanback error screen that shows the app name, a sad-cloud image, an error message and a button
 * that removes this fragment.
 */
package com.example.mytvapplication

import android.os.Bundle
import android.view.View

import androidx.core.content.ContextCompat
import androidx.leanback.app.ErrorSupportFragment

class ErrorFragment : ErrorSupportFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = resources.getString(R.string.app_name)
    }

    /**
     * Must run while the fragment is attached, since activity!! throws otherwise.
     */
    internal fun setErrorContent() {
        imageDrawable = ContextCompat.getDrawable(activity!!,
            androidx.leanback.R.drawable.lb_ic_sad_cloud)
        message = resources.getString(R.string.error_fragment_message)
        setDefaultBackground(TRANSLUCENT)

        buttonText = resources.getString(R.string.dismiss_error)
        buttonClickListener = View.OnClickListener {
            // No back-stack entry is added, so the removal cannot be undone with Back.
            fragmentManager!!.beginTransaction().remove(this).commit()
        }
    }

    companion object {
        /**
         * Passed to setDefaultBackground to request the translucent default background.
         */
        private val TRANSLUCENT = true
    }
}
