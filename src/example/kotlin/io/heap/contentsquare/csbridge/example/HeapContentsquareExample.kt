/*
 * The library's example: what an app does, run under Robolectric (Android here) over the stand-ins
 * in stubs/. It binds the integration, plays both SDKs' side as they do and prints what crossed each
 * way, on lines that start with ">>". It asserts nothing; the README's second command runs it.
 */
package io.heap.contentsquare.csbridge.example

import android.content.Context
import com.contentsquare.android.Contentsquare
import com.contentsquare.android.core.features.http.HttpRequestHandler
import com.contentsquare.android.core.features.http.HttpResponse
import com.contentsquare.android.core.features.http.RequestOptions
import com.contentsquare.android.internal.features.bridge.heap.HeapBridge
import io.heap.contentsquare.csbridge.HeapContentsquareIntegration
import io.heap.core.Heap
import io.heap.core.contentsquare.ContentsquareBridge
import io.heap.core.transform.TransformableEvent
import io.heap.core.upload.contract.ExternalNetworkClient.RequestMethod
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class HeapContentsquareExample {
    private fun show(what: String, value: Any?) = println(">> $what: $value")

    @Test
    fun run() = runBlocking {
        val context: Context = RuntimeEnvironment.getApplication()
        Contentsquare.projectId = 42
        Contentsquare.httpRequestHandler = object : HttpRequestHandler {
            override fun handleGet(requestOptions: RequestOptions) = HttpResponse(200)

            override fun handlePost(requestOptions: RequestOptions, payload: ByteArray): HttpResponse {
                show("the app's HttpRequestHandler posts ${payload.size} bytes to", requestOptions.url)
                return HttpResponse(202)
            }
        }
        HeapContentsquareIntegration.bind(context, true, true)

        // The core starts a recording and tells its sources, then the integration, of the session start.
        Heap.startRecording("1001", "2002", "3003")
        Heap.sources.values.forEach { it.onSessionStart("3003", Date(), true) }
        ContentsquareBridge.integration!!.onSourcesNotifiedOfSessionStart()
        show("Heap session start, as Contentsquare received it", HeapBridge.sessionMetadata)

        ContentsquareBridge.integration!!.onTrackHeapPageview("HomeActivity", Date())
        show("Heap pageview, as Contentsquare received it (name, timestamp)", HeapBridge.screenviews.last())

        // Contentsquare writes the screen's timestamp, then hands the screenview to Heap.
        val now = System.currentTimeMillis()
        context.getSharedPreferences("CONTENTSQUARE_SHARED_PREFS", Context.MODE_PRIVATE)
            .edit().putLong("SCREEN_TIMESTAMP", now).commit()
        HeapBridge.heapExternalInterface!!.onContentsquareScreenView("Cart", now, mapOf("plan" to "premium"), false, null)
        show("Contentsquare screenview, as the Heap pageview it became", Heap.sources.values.first().activePageview("3003", Date()))

        val event = TransformableEvent(Date())
        Heap.transformers.forEach { it.transform(event) }
        show("an event's ContentsquareProperties after the transformers", event.contentsquareProperties)

        val status = Heap.externalNetworkClient!!.uploadMessage(
            "https://upload.example.test/track", "{}".toByteArray(), emptyMap(), RequestMethod.POST,
        )
        show("the Heap upload's status", status)

        HeapContentsquareIntegration.unbind()
        show("after unbind, Contentsquare's registered Heap interface", HeapBridge.heapExternalInterface)
    }
}
