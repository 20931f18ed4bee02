/*
 * Stand-in for the core SDK's side of the Contentsquare link: it keeps the registered integration,
 * where the app can reach it, and hands it the core's ContentsquareMethods.
 */
package io.heap.core.contentsquare

import io.heap.core.Heap
import io.heap.core.contentsquare.contract.ContentsquareExternalIntegration
import io.heap.core.contentsquare.contract.ContentsquareMethods
import java.util.Date

object ContentsquareBridge {
    var integration: ContentsquareExternalIntegration? = null
        private set

    private val methods = object : ContentsquareMethods {
        override fun extendOrCreateSession(timestamp: Date): HeapGoldenTriplet? = Heap.recording
    }

    fun registerContentsquare(integration: ContentsquareExternalIntegration?) {
        this.integration = integration
        integration?.setContentsquareMethods(methods)
    }
}
