/*
 * Shows a short toast telling the user an item was added to favorites.
 */
package com.example.mytvapplication

import android.widget.Toast

fun MoviesFragment.showFavoriteAddedToast() {
    Toast.makeText(requireContext(), "Added to favorites", Toast.LENGTH_SHORT).show()
}
