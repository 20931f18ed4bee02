/*
 * Stand-in for the session-replay SDK's bridge to Heap. It keeps the registered interface where the
 * app can reach it, starts a session on each Heap session start and counts the screenviews sent in
 * it, answering each one to the registered interface as a screenview that came from Heap.
 */
package com.contentsquare.android.internal.features.bridge.heap

import com.contentsquare.android.core.communication.heap.HeapInterface

object HeapBridge {
    var heapExternalInterface: HeapExternalInterface? = null
        private set

    var lastSavedHeapMetadata: HeapInterface.HeapMetadata? = null

    /** The timeout that getSessionTimeout answers. */
    var timeout = 30

    /** The metadata of the current session, null before one starts. */
    var sessionMetadata: HeapInterface.HeapMetadata? = null
        private set

    /** 0 before the first session, then up by one with each session start. */
    var sessionNumber = 0
        private set

    var sessionStartTime = 0L
        private set

    /** The current session's screenviews, as (screen name, timestamp). */
    val screenviews = mutableListOf<Pair<String, Long>>()

    fun registerHeap(heapExternalInterface: HeapExternalInterface?) {
        this.heapExternalInterface = heapExternalInterface
    }

    fun sendHeapSessionStart(heapMetadata: HeapInterface.HeapMetadata) {
        sessionMetadata = heapMetadata
        sessionNumber++
        sessionStartTime = System.currentTimeMillis()
        screenviews.clear()
    }

    fun send(screenName: String, timestamp: Long) {
        screenviews.add(screenName to timestamp)
        heapExternalInterface?.onContentsquareScreenView(screenName, timestamp, emptyMap(), true, null)
    }

    fun getSessionTimeout(): Int = timeout
}
