/*
 * Stand-in for the session-replay SDK's entry point: the project and visitor ids and the request
 * handler that the app sets, and the current session's replay properties in the wire format of the
 * library's replay_properties.proto (fields 1 to 5 in its order).
 */
package com.contentsquare.android

import com.contentsquare.android.core.features.http.HttpRequestHandler
import com.contentsquare.android.internal.features.bridge.heap.HeapBridge
import com.google.protobuf.CodedOutputStream
import java.io.ByteArrayOutputStream
import java.util.UUID

object Contentsquare {
    var projectId = 0L
    var visitorId = UUID.randomUUID().toString()
    var httpRequestHandler: HttpRequestHandler? = null

    /** Null before a session starts. */
    fun currentSessionReplayProperties(timestamp: Long): ByteArray? {
        if (HeapBridge.sessionNumber == 0) {
            return null
        }
        val bytes = ByteArrayOutputStream()
        CodedOutputStream.newInstance(bytes).apply {
            writeInt64(1, projectId)
            writeString(2, visitorId)
            writeInt32(3, HeapBridge.sessionNumber)
            writeInt32(4, HeapBridge.screenviews.size)
            writeInt64(5, timestamp - HeapBridge.sessionStartTime)
            flush()
        }
        return bytes.toByteArray()
    }
}
