/*
 * Adapts a Contentsquare HttpRequestHandler into Heap's ExternalNetworkClient, so Heap uploads are
 * sent through that handler. uploadMessage builds request options, passes GET or POST requests to
 * the handler, and turns the response into an Int status, returning -1 when no response comes
 * back.
 */
package io.heap.contentsquare.csbridge.network

import com.contentsquare.android.core.features.http.HttpRequestHandler
import com.contentsquare.android.core.features.http.HttpResponse
import com.contentsquare.android.core.features.http.RequestOptions
import io.heap.contentsquare.csbridge.ContentsquareIntegrationSource.Companion.INTEGRATION_NAME
import io.heap.core.logs.HeapLogger
import io.heap.core.upload.contract.ExternalNetworkClient
import io.heap.core.upload.contract.ExternalNetworkClient.RequestMethod

internal class ContentsquareExternalNetworkClient(
    private val httpRequestHandler: HttpRequestHandler,
) : ExternalNetworkClient {
    override fun uploadMessage(
        endpoint: String,
        payload: ByteArray?,
        headers: Map<String, String>,
        method: RequestMethod,
    ): Int {
        // Both timeouts are 30,000 ms.
        val requestOptions = RequestOptions(
            url = endpoint,
            headers = headers,
            readTimeout = 30_000,
            connectTimeout = 30_000,
        )
        val httpResponse: HttpResponse? = when (method) {
            RequestMethod.GET -> {
                httpRequestHandler.handleGet(requestOptions)
            }

            RequestMethod.POST -> {
                // A null payload skips handlePost, leaving result null, so the POST is logged and
                // handled as if no response came back.
                val result = payload?.let { httpRequestHandler.handlePost(requestOptions, it) }
                if (result == null) {
                    HeapLogger.debug(INTEGRATION_NAME) {
                        "POST request attempted with no payload. POST request not sent."
                    }
                }
                result
            }

            else -> {
                // Methods other than GET and POST send nothing and fall through to -1.
                null
            }
        }
        return httpResponse?.let {
            // An exception attached to the response is only logged, and the response's status is
            // still returned.
            it.exception?.let { e ->
                HeapLogger.debug(INTEGRATION_NAME, e) {
                    "The HttpRequestHandler implemented by the customer has thrown an exception. Heap will reschedule the upload and try again."
                }
            }
            it.status
        } ?: run {
            // -1 means no response was received; the log message says Heap will reschedule the
            // upload.
            HeapLogger.debug(INTEGRATION_NAME) {
                "Heap did not receive a response from the HttpRequestHandler implemented by the customer. Heap will reschedule the upload and try again."
            }
            -1
        }
    }
}
