package com.example.mytvapplication

/**
 * Answer of the pairing service's create_session.php.
 */
data class SessionResponse(
    val sessionId: String
)
