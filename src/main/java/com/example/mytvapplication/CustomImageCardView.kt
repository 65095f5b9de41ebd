/*
 * Builds a leanback card in code: a full-size frame holding a cropped main image, a bottom-aligned
 * translucent info panel with a bold title and a one-line subtitle, and a badge in the top-end
 * corner. Every part starts hidden, and the property setters and helpers show or hide each one as
 * content arrives. The title, content and info-area helpers find the panel by position (child 1 of
 * the card's first child), so the order in which init adds views must stay fixed. Setting the main
 * image or badge to null hides that view again.
 */
package com.example.mytvapplication

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.leanback.widget.BaseCardView

class CustomImageCardView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : BaseCardView(context, attrs, defStyleAttr) {
    
    /**
     * Public, unlike the other views, so callers can reach the image view directly without going
     * through the property setters.
     */
    val mainImageView: ImageView
    private val titleTextView: TextView
    private val contentTextView: TextView
    private val badgeImageView: ImageView
    
    init {
        // Create main content layout
        val contentLayout = FrameLayout(context)
        contentLayout.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        
        // Main Image View
        mainImageView = ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            visibility = View.GONE
        }
        val imageParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        // Added first, so it is child 0 and is drawn beneath the info panel and the badge.
        contentLayout.addView(mainImageView, imageParams)
        
        // Info Area (title and content)
        val infoArea = FrameLayout(context).apply {
            val params = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            // Pins the panel to the lower edge, on top of the image.
            params.gravity = Gravity.BOTTOM
            layoutParams = params
            visibility = View.GONE
        }
        
        val infoLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // These padding values are raw pixels, not density-independent units.
            setPadding(16, 16, 16, 16)
            // Black at alpha 0x80 (128 of 255), so the image stays partly visible behind the text.
            setBackgroundColor(Color.parseColor("#80000000"))
        }
        
        // Title TextView
        titleTextView = TextView(context).apply {
            setTextColor(Color.WHITE)
            textSize = 16f
            // A long title wraps to a second line and then ends with an ellipsis.
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            typeface = Typeface.DEFAULT_BOLD
        }
        
        // Content TextView
        contentTextView = TextView(context).apply {
            setTextColor(Color.parseColor("#CCCCCC"))
            textSize = 14f
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            setPadding(0, 4, 0, 0)
        }
        
        infoLayout.addView(titleTextView)
        infoLayout.addView(contentTextView)
        infoArea.addView(infoLayout)
        // The panel becomes child 1 of contentLayout, the index the setters below look up.
        contentLayout.addView(infoArea)
        
        // Badge Image View
        badgeImageView = ImageView(context).apply {
            visibility = View.GONE
        }
        val badgeParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        // END follows layout direction, so in right-to-left layouts the badge sits top-left.
        badgeParams.gravity = Gravity.TOP or Gravity.END
        badgeParams.setMargins(8, 8, 8, 8)
        contentLayout.addView(badgeImageView, badgeParams)
        
        // contentLayout is child 0 of the card, which the setters cast to FrameLayout.
        addView(contentLayout)
    }
    
    var mainImage: Drawable?
        get() = mainImageView.drawable
        set(drawable) {
            mainImageView.setImageDrawable(drawable)
            mainImageView.visibility = if (drawable != null) View.VISIBLE else View.GONE
        }
    
    /**
     * Works whether or not a drawable is set, so passing true with no image shows an empty view.
     */
    fun setMainImageVisibility(visibility: Boolean) {
        mainImageView.visibility = if (visibility) View.VISIBLE else View.GONE
    }
    
    /**
     * Changes the existing params object in place and then assigns it back so the new size is
     * applied. The view is shown only if it already has a drawable, and this method never hides
     * it.
     */
    fun setMainImageDimensions(width: Int, height: Int) {
        val params = mainImageView.layoutParams
        params.width = width
        params.height = height
        mainImageView.layoutParams = params
        if (mainImageView.drawable != null) {
            mainImageView.visibility = View.VISIBLE
        }
    }
    
    var titleText: String?
        get() = titleTextView.text?.toString()
        set(text) {
        titleTextView.text = text
        // The info area is the second child of the content layout
        val infoArea = (getChildAt(0) as FrameLayout).getChildAt(1) as FrameLayout
        // A null or blank title hides the whole panel, including any content text.
        infoArea.visibility = if (text.isNullOrBlank()) View.GONE else View.VISIBLE
    }
    
    var contentText: String?
        get() = contentTextView.text?.toString()
        set(text) {
        contentTextView.text = text
        val infoArea = (getChildAt(0) as FrameLayout).getChildAt(1) as FrameLayout
        // Content can only show the panel, never hide it. Setting a blank title after the content
        // hides the panel, while setting the content after the title shows it again.
        if (!text.isNullOrBlank()) {
            infoArea.visibility = View.VISIBLE
        }
    }
    
    var badgeImage: Drawable?
        get() = badgeImageView.drawable
        set(drawable) {
        badgeImageView.setImageDrawable(drawable)
        badgeImageView.visibility = if (drawable != null) View.VISIBLE else View.GONE
    }
    
    /**
     * Overrides panel visibility whatever the title or content text holds.
     */
    fun showInfoArea(show: Boolean) {
        val infoArea = (getChildAt(0) as FrameLayout).getChildAt(1) as FrameLayout
        infoArea.visibility = if (show) View.VISIBLE else View.GONE
    }
    
    /**
     * Shows the view even when it has no drawable.
     */
    fun forceShowImage() {
        mainImageView.visibility = View.VISIBLE
        Log.d("CustomImageCardView", "Forced image visibility to VISIBLE")
    }
    
    fun setInfoAreaBackgroundColor(color: Int) {}
}
