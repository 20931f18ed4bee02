package io.heap.contentsquare.csbridge.contract

import com.contentsquare.android.core.communication.heap.HeapInterface
import com.contentsquare.android.core.features.http.HttpRequestHandler
import com.contentsquare.android.internal.features.bridge.heap.HeapExternalInterface

import io.heap.contentsquare.csbridge.proto.replayproperties.v1.ReplayPropertiesOuterClass
import io.heap.core.contentsquare.HeapGoldenTriplet

import java.util.Date

/**
 * Channel between the Heap integration and the Contentsquare SDK.
 */
internal interface HeapBridgeChannel {

    /**
     * Registers a [HeapExternalInterface], or clears the registration when null.
     */
    fun registerHeap(heapExternalInterface: HeapExternalInterface?)

    /**
     * Sends a screenview for [screenName] at [timestamp].
     */
    fun send(screenName: String, timestamp: Long)

    /**
     * Sends a session start with the given [heapGoldenTriplet].
     */
    fun sendSessionStart(heapGoldenTriplet: HeapGoldenTriplet)

    /**
     * The ReplayProperties for the session at [timestamp], null if there isn't one.
     */
    fun currentSessionReplayProperties(timestamp: Date): ReplayPropertiesOuterClass.ReplayProperties?

    /**
     * The session timeout.
     */
    fun getSessionTimeout(): Int

    /**
     * The last saved Heap metadata.
     */
    var csLastSavedHeapMetadata: HeapInterface.HeapMetadata?

    /**
     * The HttpRequestHandler that the app gave Contentsquare, null if there isn't one.
     */
    fun getHttpRequestHandler(): HttpRequestHandler?
}
