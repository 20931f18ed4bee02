/*
 * Forwards Heap-side calls to the static HeapBridge and Contentsquare entry points and holds no
 * state of its own. A session start is sent only when the golden triplet converts to metadata.
 * Replay properties come back as protobuf bytes, which are parsed into ReplayProperties.
 */
package io.heap.contentsquare.csbridge.impl

import com.contentsquare.android.Contentsquare
import com.contentsquare.android.core.communication.heap.HeapInterface
import com.contentsquare.android.core.features.http.HttpRequestHandler
import com.contentsquare.android.internal.features.bridge.heap.HeapBridge
import com.contentsquare.android.internal.features.bridge.heap.HeapExternalInterface
import io.heap.contentsquare.csbridge.contract.HeapBridgeChannel
import io.heap.contentsquare.csbridge.proto.replayproperties.v1.ReplayPropertiesOuterClass
import io.heap.contentsquare.csbridge.toHeapMetadata
import io.heap.core.contentsquare.HeapGoldenTriplet
import java.util.Date

internal class DefaultHeapBridgeChannel: HeapBridgeChannel {
    override fun send(screenName: String, timestamp: Long) {
        HeapBridge.send(screenName, timestamp)
    }

    override fun sendSessionStart(heapGoldenTriplet: HeapGoldenTriplet) {
        // If toHeapMetadata returns null, no session start is sent and nothing signals the skip.
        heapGoldenTriplet.toHeapMetadata()?.let { heapMetadata ->
            HeapBridge.sendHeapSessionStart(heapMetadata)
        }
    }

    override fun registerHeap(heapExternalInterface: HeapExternalInterface?) {
        HeapBridge.registerHeap(heapExternalInterface)
    }

    override fun currentSessionReplayProperties(timestamp: Date): ReplayPropertiesOuterClass.ReplayProperties? =
        Contentsquare.currentSessionReplayProperties(timestamp.time)?.let { bytes ->
            ReplayPropertiesOuterClass.ReplayProperties.parseFrom(bytes)
        }

    /**
     * Reads and writes go straight to HeapBridge.lastSavedHeapMetadata, so nothing is cached here.
     */
    override var csLastSavedHeapMetadata: HeapInterface.HeapMetadata?
        get() = HeapBridge.lastSavedHeapMetadata
        set(value) {
            HeapBridge.lastSavedHeapMetadata = value
        }

    override fun getSessionTimeout(): Int =
        HeapBridge.getSessionTimeout()

    override fun getHttpRequestHandler(): HttpRequestHandler? =
        Contentsquare.httpRequestHandler
}
