/*
 * Stand-in for the session-replay SDK's options of one HTTP request.
 */
package com.contentsquare.android.core.features.http

data class RequestOptions(
    val url: String,
    val headers: Map<String, String>,
    val readTimeout: Int,
    val connectTimeout: Int,
)
