/*
 * Pairs a status string with Credentials that may be null.
 */
package com.example.mytvapplication

data class StatusResponse(
    val status: String,
    val data: Credentials?
)
