/*
 * Stand-in for the session-replay SDK's contract of the Heap side that it calls.
 */
package com.contentsquare.android.internal.features.bridge.heap

import com.contentsquare.android.core.communication.heap.HeapInterface

interface HeapExternalInterface {
    fun onContentsquareScreenView(
        title: String,
        timestamp: Long,
        customVariables: Map<String, String>,
        isHeapPageView: Boolean,
        heapSourceInfo: HeapInterface.HeapSourceInfo?,
    )

    fun extendOrCreateSession(): HeapInterface.HeapMetadata?
}
