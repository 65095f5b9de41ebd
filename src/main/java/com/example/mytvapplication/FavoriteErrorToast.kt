/*
 * Shows a short toast reporting that updating favorites failed, using the fragment's context.
 */
package com.example.mytvapplication

import android.widget.Toast

fun MoviesFragment.showFavoriteErrorToast() {
    Toast.makeText(requireContext(), "Error updating favorites", Toast.LENGTH_SHORT).show()
}
