/*
 * Declares what the integration needs from the Heap core SDK: registration, sources, transformers,
 * the network client, pageview tracking and identity reads. bind registers, adds the source, then
 * adds transformers. unbind passes null to registerContentsquare and setExternalNetworkClient and
 * removes the source by name.
 */
package io.heap.contentsquare.csbridge.contract

import io.heap.core.api.plugin.contract.Source
import io.heap.core.api.plugin.model.Pageview
import io.heap.core.api.plugin.model.PageviewProperties
import io.heap.core.api.plugin.model.SourceInfo
import io.heap.core.contentsquare.HeapGoldenTriplet
import io.heap.core.contentsquare.contract.ContentsquareExternalIntegration
import io.heap.core.transform.contract.Transformer
import io.heap.core.upload.contract.ExternalNetworkClient

import java.util.Date

internal interface HeapCoreSDKWrapper {
    fun registerContentsquare(contentsquareExternalIntegration: ContentsquareExternalIntegration?)
    fun addSource(source: Source)
    fun removeSource(name: String)
    fun addTransformer(transformer: Transformer)
    fun setExternalNetworkClient(externalNetworkClient: ExternalNetworkClient?)
    fun trackPageview(properties: PageviewProperties, timestamp: Date, sourceInfo: SourceInfo?): Pageview?
    fun getUserId(): String?
    fun getEnvironmentId(): String?
    fun getHeapGoldenTriplet(): HeapGoldenTriplet?
}
