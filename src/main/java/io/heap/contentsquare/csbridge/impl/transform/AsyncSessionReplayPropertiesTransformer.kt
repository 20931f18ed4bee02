/*
 * Sets Contentsquare properties on an event that has none, but only after
 * waitForContentsquareScreenview returns. An event that already carries properties passes through
 * unchanged. So does every event when no integration source is available.
 */
package io.heap.contentsquare.csbridge.impl.transform

import io.heap.contentsquare.csbridge.ContentsquareIntegrationSource
import io.heap.core.logs.HeapLogger
import io.heap.core.transform.TransformableEvent
import io.heap.core.transform.contract.Transformer

/**
 * Adds Session Replay Properties to events that don't carry Contentsquare
 * properties yet, after waiting for the Contentsquare screenview.
 */
internal class AsyncSessionReplayPropertiesTransformer(
    private val contentsquareIntegrationSourceProvider: ContentsquareIntegrationSource.Provider,
): Transformer(
    name = "async_session_replay_properties_transformer",
    sync = true
) {
    override fun transform(event: TransformableEvent) {
        // Allow manual override of any property
        if (event.getContentsquareProperties() != null) {
            HeapLogger.trace("AsyncSessionReplayPropertiesTransformer early exit: ${event.hashCode()}.")
            // The integration is not looked up at all here, so no wait happens.
            return
        }

        val contentsquareIntegration = contentsquareIntegrationSourceProvider.contentsquareIntegrationSource ?: return
        // Must come before setting the properties, so they are read only after this call returns.
        // The transforming thread stays here for as long as the call takes.
        contentsquareIntegration.waitForContentsquareScreenview()

        HeapLogger.trace("AsyncSessionReplayPropertiesTransformer setting CS props: ${event.hashCode()}")
        contentsquareIntegration.setContentsquarePropertiesOnTransformableEvent(event)
    }
}
