/*
 * Stand-in for the session-replay SDK's types of what crosses to and from Heap.
 */
package com.contentsquare.android.core.communication.heap

interface HeapInterface {
    data class HeapMetadata(val sessionId: Long, val userId: Long, val environmentId: Long)

    data class HeapSourceInfo(val name: String, val version: String, val platform: String)
}
