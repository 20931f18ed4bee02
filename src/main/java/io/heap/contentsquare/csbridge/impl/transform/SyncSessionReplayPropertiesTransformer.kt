/*
 * Sets Contentsquare properties on each event from the current integration source, unless the
 * source's flags show those properties may be out of date. In that case the event is left as is
 * and subscribers are notified instead. An event with no integration source passes through
 * untouched.
 */
package io.heap.contentsquare.csbridge.impl.transform

import io.heap.contentsquare.csbridge.ContentsquareIntegrationSource
import io.heap.core.logs.HeapLogger
import io.heap.core.transform.TransformableEvent
import io.heap.core.transform.contract.Transformer

/**
 * Sets Session Replay Properties on events, unless the triplet has changed or a
 * Heap pageview track or Contentsquare screenview send is in progress.
 */
internal class SyncSessionReplayPropertiesTransformer(
    private val contentsquareIntegrationSourceProvider: ContentsquareIntegrationSource.Provider,
): Transformer(
    name = "sync_session_replay_properties_transformer",
    sync = false
) {
    override fun transform(event: TransformableEvent) {
        // With no integration source, nothing is set or notified.
        val contentsquareIntegration = contentsquareIntegrationSourceProvider.contentsquareIntegrationSource ?: return
        // The flags are read again for the trace message, so the logged values can differ from the
        // ones tested here if another thread changes them in between.
        if (contentsquareIntegration.tripletHasChanged
                || contentsquareIntegration.isHeapPageviewTrackInProgress
                || contentsquareIntegration.isContentsquareScreenviewSendInProgress
        ) {
            // The replay properties on record may be stale here, so only notify
            // subscribers of the update instead of setting the properties now.
            HeapLogger.trace("SyncSessionReplayPropertiesTransformer early exit: hash = " +
                    "${event.hashCode()}. tripletHasChanged = ${contentsquareIntegration.tripletHasChanged}" +
                    ". isHeapPageviewTrackInProgress. ${contentsquareIntegration.isHeapPageviewTrackInProgress}" +
                    ". isContentsquareScreenviewSendInProgress ${contentsquareIntegration.isContentsquareScreenviewSendInProgress}.")
            contentsquareIntegration.notifySessionReplayPropertiesUpdate()
            return
        }

        HeapLogger.trace("SyncSessionReplayPropertiesTransformer setting CS props: ${event.hashCode()}")
        // Reached only when all three flags were false at the time of the check.
        contentsquareIntegration.setContentsquarePropertiesOnTransformableEvent(event)
    }
}
