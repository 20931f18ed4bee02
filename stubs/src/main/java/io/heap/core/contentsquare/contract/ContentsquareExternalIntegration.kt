/*
 * Stand-in for the core SDK's contract of the Contentsquare integration that it calls.
 */
package io.heap.core.contentsquare.contract

import java.util.Date

interface ContentsquareExternalIntegration {
    var currentSessionCameFromContentSquare: Boolean

    fun onTrackHeapPageview(componentOrClassName: String?, timestamp: Date)

    fun onSourcesNotifiedOfSessionStart()

    fun onSessionResumed()

    fun setContentsquareMethods(methods: ContentsquareMethods)
}
