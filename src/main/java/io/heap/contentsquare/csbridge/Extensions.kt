/*
 * Converts between Contentsquare bridge types and Heap core types: a Heap triplet becomes numeric
 * metadata, and Contentsquare source info becomes a Heap SourceInfo with no extra properties.
 */
package io.heap.contentsquare.csbridge

import com.contentsquare.android.core.communication.heap.HeapInterface

import io.heap.contentsquare.csbridge.ContentsquareIntegrationSource.Companion.INTEGRATION_NAME
import io.heap.core.api.plugin.model.SourceInfo
import io.heap.core.contentsquare.HeapGoldenTriplet
import io.heap.core.logs.HeapLogger

/**
 * Every ID must parse as a Long; a single non-numeric value, such as a session ID containing
 * letters, logs a warning and yields null instead of throwing.
 */
internal fun HeapGoldenTriplet.toHeapMetadata(): HeapInterface.HeapMetadata? =
    try {
        HeapInterface.HeapMetadata(
            sessionId = sessionId.toLong(),
            userId = userId.toLong(),
            environmentId = environmentId.toLong(),
        )
    } catch (e: NumberFormatException) {
        HeapLogger.warn(
            "Invalid Heap metadata for Contentsquare: (environmentId = $environmentId. userId = $userId. sessionId = $sessionId.)",
            INTEGRATION_NAME,
            e,
        )
        null
    }

internal fun HeapInterface.HeapSourceInfo.toSourceInfo(): SourceInfo =
    SourceInfo(
        name = this.name,
        version = this.version,
        platform = this.platform,
        emptyMap(),
    )
