/*
 * Stand-in for the session-replay SDK's answer of the app's HTTP client.
 */
package com.contentsquare.android.core.features.http

class HttpResponse(val status: Int, val exception: Exception? = null)
