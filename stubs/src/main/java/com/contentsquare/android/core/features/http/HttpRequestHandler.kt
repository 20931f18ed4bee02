/*
 * Stand-in for the session-replay SDK's contract of the app's own HTTP client.
 */
package com.contentsquare.android.core.features.http

interface HttpRequestHandler {
    fun handleGet(requestOptions: RequestOptions): HttpResponse?

    fun handlePost(requestOptions: RequestOptions, payload: ByteArray): HttpResponse?
}
