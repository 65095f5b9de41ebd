package com.example.mytvapplication

/**
 * Hides the loading indicator of MoviesFragment.
 */
class HideLoadingAction(private val fragment: MoviesFragment) : () -> Unit {
    /**
     * Usable as a plain () -> Unit callback; false turns the indicator off.
     */
    override fun invoke() {
        fragment.showLoading(false)
    }
}
