/*
 * Stand-in for the core SDK's entry point. It keeps the sources, transformers and external network
 * client that it is handed where the app can reach them, and the current recording's ids, which the
 * app sets with startRecording. It notifies no source: the app plays that side.
 */
package io.heap.core

import io.heap.core.api.plugin.contract.Source
import io.heap.core.api.plugin.model.Pageview
import io.heap.core.api.plugin.model.PageviewProperties
import io.heap.core.api.plugin.model.SourceInfo
import io.heap.core.contentsquare.HeapGoldenTriplet
import io.heap.core.transform.contract.Transformer
import io.heap.core.upload.contract.ExternalNetworkClient
import java.util.Date

object Heap {
    /** The sources added, by name. */
    val sources = LinkedHashMap<String, Source>()

    /** The transformers added, in order. */
    val transformers = mutableListOf<Transformer>()

    /** The client that uploads go through, null for the core's own. */
    var externalNetworkClient: ExternalNetworkClient? = null

    /** The current recording's ids, null when not recording. */
    internal var recording: HeapGoldenTriplet? = null

    fun startRecording(environmentId: String, userId: String, sessionId: String) {
        recording = HeapGoldenTriplet(environmentId, userId, sessionId)
    }

    fun stopRecording() {
        recording = null
    }

    fun addSource(source: Source) {
        sources[source.name] = source
    }

    fun removeSource(name: String) {
        sources.remove(name)
    }

    fun addTransformer(transformer: Transformer) {
        transformers.add(transformer)
    }

    fun getEnvironmentId(): String? = recording?.environmentId

    fun getUserId(): String? = recording?.userId

    fun getSessionId(): String? = recording?.sessionId

    fun trackPageview(properties: PageviewProperties, timestamp: Date, sourceInfo: SourceInfo?): Pageview? =
        recording?.let { Pageview(it.sessionId, properties, timestamp, sourceInfo) }
}
