/*
 * Links Heap and Contentsquare at most once at a time. The public bind takes the fair lock and
 * passes default collaborators to the internal bind. The internal bind builds one integration
 * source and registers it with the channel and the core wrapper, which also gets a network client
 * over the app's HttpRequestHandler when there is one. It then adds that source and two session
 * replay transformers, and only after that publishes the source and sets isBound. unbind, under
 * the same lock, hands null back to both registrations and the network client, removes the source
 * and clears the shared fields, so a later bind can run again.
 */
package io.heap.contentsquare.csbridge

import android.content.Context

import io.heap.contentsquare.csbridge.contract.ContentsquareSendNotifier
import io.heap.contentsquare.csbridge.contract.HeapBridgeChannel
import io.heap.contentsquare.csbridge.contract.HeapCoreSDKWrapper
import io.heap.contentsquare.csbridge.impl.CSSharedPreferencesListener
import io.heap.contentsquare.csbridge.impl.DefaultHeapBridgeChannel
import io.heap.contentsquare.csbridge.impl.DefaultHeapCoreSDKWrapper
import io.heap.contentsquare.csbridge.impl.transform.AsyncSessionReplayPropertiesTransformer
import io.heap.contentsquare.csbridge.impl.transform.SyncSessionReplayPropertiesTransformer
import io.heap.contentsquare.csbridge.network.ContentsquareExternalNetworkClient
import io.heap.core.support.FairLock

/**
 * Provides methods that link together a Heap project environment and a
 * Contentsquare project so pageviews and screenviews can be shared between the two SDKs.
 */
object HeapContentsquareIntegration {

    /**
     * Guards bind and unbind: both run their whole body inside fairLock.invoke, so their field
     * updates never interleave.
     */
    private val fairLock = FairLock()

    /**
     * Set true only as the last step of bind and false by unbind; while it is true, bind returns
     * without changing anything.
     */
    internal var isBound = false

    internal var currentHeapBridgeChannel: HeapBridgeChannel? = null

    internal var currentHeapCoreSDKWrapper: HeapCoreSDKWrapper? = null

    internal var currentContentsquareSendNotifier: ContentsquareSendNotifier? = null

    // Shared holder for the current integration source, read by the session replay transformers.
    internal val contentsquareIntegrationSourceProvider =
        ContentsquareIntegrationSource.Provider()
    /**
     * Null whenever unbound, because the provider's value is assigned at the end of bind and
     * cleared by unbind.
     */
    internal val currentContentsquareIntegrationSource: ContentsquareIntegrationSource?
        get() = contentsquareIntegrationSourceProvider.contentsquareIntegrationSource

    /**
     * Built once with the object and read through the shared provider, so the transformers see a
     * null source until bind publishes one.
     */
    private val syncSessionReplayPropertiesTransformer =
        SyncSessionReplayPropertiesTransformer(contentsquareIntegrationSourceProvider)

    private val asyncSessionReplayPropertiesTransformer =
        AsyncSessionReplayPropertiesTransformer(contentsquareIntegrationSourceProvider)

    /**
     * Links together a Heap project environment and a Contentsquare project, given the
     * [sendHeapPageviewsToContentsquare] and [sendContentsquareScreenviewsToHeap]
     * configuration settings. Calls made while already bound are ignored.
     *
     * @param sendHeapPageviewsToContentsquare Indicates whether or not to send Heap pageviews to
     * Contentsquare.
     * @param sendContentsquareScreenviewsToHeap Indicates whether or not to send Contentsquare
     * screenviews to Heap.
     */
    @JvmStatic
    fun bind(
        context: Context,
        sendHeapPageviewsToContentsquare: Boolean,
        sendContentsquareScreenviewsToHeap: Boolean
    ) {
        fairLock.invoke {
            bind(
                sendHeapPageviewsToContentsquare = sendHeapPageviewsToContentsquare,
                sendContentsquareScreenviewsToHeap = sendContentsquareScreenviewsToHeap,
                channel = DefaultHeapBridgeChannel(),
                coreSDKWrapper = DefaultHeapCoreSDKWrapper(),
                contentsquareSendNotifierProvider =
                CSSharedPreferencesListener.Provider(context)
            )
        }
    }

    /**
     * Takes no lock of its own; the public bind calls it inside fairLock, and other callers get no
     * serialization from it.
     */
    internal fun bind(
        sendHeapPageviewsToContentsquare: Boolean,
        sendContentsquareScreenviewsToHeap: Boolean,
        channel: HeapBridgeChannel,
        coreSDKWrapper: HeapCoreSDKWrapper,
        contentsquareSendNotifierProvider: ContentsquareSendNotifier.Provider
    ) {
        if (isBound) {
            return // Don't re-initialize
        }

        // Kept so unbind can later reach the same channel and wrapper to undo their registrations.
        currentHeapBridgeChannel = channel
        currentHeapCoreSDKWrapper = coreSDKWrapper

        val contentsquareIntegrationSource = ContentsquareIntegrationSource(
            sendHeapPageviewsToContentsquare,
            sendContentsquareScreenviewsToHeap,
            channel,
            coreSDKWrapper
        )

        // Heap makes itself available as an external interface to Contentsquare
        channel.registerHeap(contentsquareIntegrationSource)

        // Register the integration with the Heap Core SDK
        coreSDKWrapper.registerContentsquare(contentsquareIntegrationSource)

        // Heap uploads go through the app's HttpRequestHandler, when it gave Contentsquare one.
        channel.getHttpRequestHandler()?.let {
            coreSDKWrapper.setExternalNetworkClient(ContentsquareExternalNetworkClient(it))
        }

        // Register the integration as a Heap source.
        coreSDKWrapper.addSource(contentsquareIntegrationSource)


        // Notifies the integration source when Contentsquare starts sending data.
        currentContentsquareSendNotifier =
            contentsquareSendNotifierProvider.getContentsquareSendNotifier(contentsquareIntegrationSource)


        // Transformers that attach session replay properties.
        coreSDKWrapper.addTransformer(syncSessionReplayPropertiesTransformer)
        coreSDKWrapper.addTransformer(asyncSessionReplayPropertiesTransformer)

        // Update the state when all above work done
        contentsquareIntegrationSourceProvider.contentsquareIntegrationSource =
            contentsquareIntegrationSource
        // Assigned last, so if any registration above throws, isBound stays false and a later bind
        // is not skipped.
        isBound = true
    }

    /**
     * Removes all links established via [bind] between the Heap project environment and its
     * Contentsquare counterpart.
     */
    @JvmStatic
    fun unbind() {
        fairLock.invoke {
            // Passing null clears what bind registered; the safe calls do nothing when no channel
            // or wrapper was stored.
            currentHeapBridgeChannel?.registerHeap(null)
            currentHeapCoreSDKWrapper?.registerContentsquare(null)
            currentHeapCoreSDKWrapper?.setExternalNetworkClient(null)
            // Removes the source by the fixed name INTEGRATION_NAME, not by the instance that bind
            // added.
            currentHeapCoreSDKWrapper?.removeSource(ContentsquareIntegrationSource.INTEGRATION_NAME)

            currentHeapBridgeChannel = null
            currentHeapCoreSDKWrapper = null
            currentContentsquareSendNotifier = null
            contentsquareIntegrationSourceProvider.contentsquareIntegrationSource = null

            // Reset only after every field is cleared, so the next bind starts from a fully empty
            // state.
            isBound = false
        }
    }
}
