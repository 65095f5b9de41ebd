/*
 * Holds login settings: a mode string plus optional playlist URL or host, username and password.
 */
package com.example.mytvapplication

data class Credentials(
    val mode: String,
    val m3uUrl: String? = null,
    val host: String? = null,
    val username: String? = null,
    val password: String? = null
)
