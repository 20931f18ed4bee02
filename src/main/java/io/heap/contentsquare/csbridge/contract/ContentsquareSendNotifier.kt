/*
 * Forwards a send-start signal to one integration source. bind obtains the notifier from a
 * Provider, passing it the newly built source.
 */
package io.heap.contentsquare.csbridge.contract

import io.heap.contentsquare.csbridge.ContentsquareIntegrationSource

internal open class ContentsquareSendNotifier(
    private val contentsquareIntegrationSource: ContentsquareIntegrationSource
) {
    interface Provider {
        fun getContentsquareSendNotifier(
            contentsquareIntegrationSource: ContentsquareIntegrationSource
        ): ContentsquareSendNotifier
    }

    /**
     * Only marks the source as having a send in progress; it returns nothing.
     */
    fun onContentsquareSendStart() {
        contentsquareIntegrationSource.notifyContentsquareSendInProgress()
    }
}
