/*
 * Checks the upload path that binding sets up, where Heap.externalNetworkClient hands each upload
 * to the app's Contentsquare HttpRequestHandler. The handler records every call in requests and
 * answers with whatever response holds at that moment, so a test can change response between
 * uploads. setUp must set the handler before bind, because a bind with no handler leaves no
 * client. tearDown unbinds and clears the handler because both live in singletons shared by every
 * test.
 */
package io.heap.contentsquare.csbridge

import com.contentsquare.android.Contentsquare
import com.contentsquare.android.core.features.http.HttpRequestHandler
import com.contentsquare.android.core.features.http.HttpResponse
import com.contentsquare.android.core.features.http.RequestOptions
import io.heap.core.Heap
import io.heap.core.upload.contract.ExternalNetworkClient.RequestMethod
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ContentsquareExternalNetworkClientTest {
    /**
     * One entry per handler call, where a null payload marks a GET; the size shows whether a
     * request reached the handler at all.
     */
    private val requests = mutableListOf<Pair<RequestOptions, ByteArray?>>()
    /**
     * Nullable so that a test can play a handler that gives no answer.
     */
    private var response: HttpResponse? = HttpResponse(200)

    private val handler = object : HttpRequestHandler {
        override fun handleGet(requestOptions: RequestOptions) = response.also { requests.add(requestOptions to null) }

        override fun handlePost(requestOptions: RequestOptions, payload: ByteArray) =
            response.also { requests.add(requestOptions to payload) }
    }

    private val headers = mapOf("Content-Type" to "application/json")

    /**
     * The !! throws if binding set no client, so a failed bind shows up here as an exception.
     */
    private fun upload(method: RequestMethod, payload: ByteArray? = byteArrayOf(1, 2)) =
        Heap.externalNetworkClient!!.uploadMessage("https://example.test/upload", payload, headers, method)

    @Before
    fun setUp() {
        Contentsquare.httpRequestHandler = handler
        HeapContentsquareIntegration.bind(RuntimeEnvironment.getApplication(), true, true)
    }

    @After
    fun tearDown() {
        HeapContentsquareIntegration.unbind()
        Contentsquare.httpRequestHandler = null
    }

    @Test
    fun uploadsGoThroughTheAppsHandler() {
        assertEquals(200, upload(RequestMethod.POST))
        // The URL and headers are expected to pass through unchanged, with 30_000 for both
        // timeouts.
        assertEquals(RequestOptions("https://example.test/upload", headers, 30_000, 30_000), requests[0].first)
        assertArrayEquals(byteArrayOf(1, 2), requests[0].second)
        response = HttpResponse(204)
        assertEquals(204, upload(RequestMethod.GET))
        assertEquals(2, requests.size)

        // Unbinding clears the client, and a later bind with no handler set is expected to install
        // none.
        HeapContentsquareIntegration.unbind()
        assertNull(Heap.externalNetworkClient)
        Contentsquare.httpRequestHandler = null
        HeapContentsquareIntegration.bind(RuntimeEnvironment.getApplication(), true, true)
        assertNull(Heap.externalNetworkClient)
    }

    @Test
    fun uploadsWithoutResponseAnswerMinusOne() {
        // A POST without a payload and a PUT both answer -1 without reaching the handler; a
        // handler that returns null also gives -1.
        assertEquals(-1, upload(RequestMethod.POST, payload = null))
        assertEquals(-1, upload(RequestMethod.PUT))
        assertEquals(0, requests.size)
        response = null
        assertEquals(-1, upload(RequestMethod.GET))
    }

    @Test
    fun exceptionOnResponseIsOnlyLogged() {
        response = HttpResponse(503, IllegalStateException("offline"))
        // An exception carried by the response does not throw from upload; its status 503 still
        // comes back.
        assertEquals(503, upload(RequestMethod.POST))
    }
}
