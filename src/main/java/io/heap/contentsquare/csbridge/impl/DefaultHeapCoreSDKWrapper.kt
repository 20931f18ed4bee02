/*
 * Adapts the static Heap and ContentsquareBridge APIs to the HeapCoreSDKWrapper contract, with one
 * delegated call per method. Only getHeapGoldenTriplet adds logic: it combines three id lookups
 * into one value.
 */
package io.heap.contentsquare.csbridge.impl

import io.heap.contentsquare.csbridge.contract.HeapCoreSDKWrapper
import io.heap.core.Heap
import io.heap.core.api.plugin.contract.Source
import io.heap.core.api.plugin.model.Pageview
import io.heap.core.api.plugin.model.PageviewProperties
import io.heap.core.api.plugin.model.SourceInfo
import io.heap.core.contentsquare.ContentsquareBridge
import io.heap.core.contentsquare.HeapGoldenTriplet
import io.heap.core.contentsquare.contract.ContentsquareExternalIntegration
import io.heap.core.transform.contract.Transformer
import io.heap.core.upload.contract.ExternalNetworkClient
import java.util.Date

internal class DefaultHeapCoreSDKWrapper: HeapCoreSDKWrapper {
    override fun registerContentsquare(contentsquareExternalIntegration: ContentsquareExternalIntegration?) {
        ContentsquareBridge.registerContentsquare(contentsquareExternalIntegration)
    }

    override fun addSource(source: Source) {
        Heap.addSource(source)
    }

    override fun removeSource(name: String) {
        Heap.removeSource(name)
    }

    override fun addTransformer(transformer: Transformer) {
        Heap.addTransformer(transformer)
    }

    override fun setExternalNetworkClient(externalNetworkClient: ExternalNetworkClient?) {
        Heap.externalNetworkClient = externalNetworkClient
    }

    override fun getEnvironmentId(): String? =
        Heap.getEnvironmentId()

    override fun getUserId(): String? =
        Heap.getUserId()

    /**
     * Returns a triplet only when the environment, user and session ids are all non-null. For
     * example, a null session id still yields null even when both other ids are set. The three ids
     * come from separate calls, not from one snapshot.
     */
    override fun getHeapGoldenTriplet(): HeapGoldenTriplet? {
        val environmentId = getEnvironmentId()
        val userId = getUserId()
        val sessionId = Heap.getSessionId()

        if (environmentId != null && userId != null && sessionId != null) {
            return HeapGoldenTriplet(environmentId, userId, sessionId)
        }
        return null
    }

    /**
     * Passes through whatever Heap.trackPageview returns, including null.
     */
    override fun trackPageview(properties: PageviewProperties, timestamp: Date, sourceInfo: SourceInfo?): Pageview? =
        Heap.trackPageview(properties, timestamp, sourceInfo)
}
