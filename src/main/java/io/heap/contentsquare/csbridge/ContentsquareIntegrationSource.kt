/*
 * Bridges Heap session and pageview tracking with Contentsquare in both directions. Heap pageviews
 * go to Contentsquare through the bridge channel. They are sent at once while the cached Heap
 * triplet (environment, user and session IDs) matches the core SDK's triplet. Otherwise they are
 * held until onSourcesNotifiedOfSessionStart. Contentsquare screenviews come back through
 * onContentsquareScreenView, are tracked as Heap pageviews and are then offered as the active or
 * reissued pageview. A condition variable, closed by notifyContentsquareSendInProgress or
 * notifySessionReplayPropertiesUpdate and reopened by the screenview callback, lets
 * waitForContentsquareScreenview block before session replay properties are copied onto events.
 */
package io.heap.contentsquare.csbridge

import android.os.Build

import com.contentsquare.android.core.communication.heap.HeapInterface
import com.contentsquare.android.internal.features.bridge.heap.HeapExternalInterface

import io.heap.contentsquare.csbridge.contract.ConditionVariableWrapper
import io.heap.contentsquare.csbridge.contract.HeapBridgeChannel
import io.heap.contentsquare.csbridge.contract.HeapCoreSDKWrapper
import io.heap.contentsquare.csbridge.impl.DefaultConditionVariableWrapper
import io.heap.contentsquare.csbridge.impl.DefaultHeapBridgeChannel
import io.heap.contentsquare.csbridge.impl.DefaultHeapCoreSDKWrapper
import io.heap.core.Options
import io.heap.core.api.contract.ActivityInfo
import io.heap.core.api.plugin.contract.Source
import io.heap.core.api.plugin.model.Pageview
import io.heap.core.api.plugin.model.PageviewProperties
import io.heap.core.api.plugin.model.SourceInfo
import io.heap.core.contentsquare.HeapGoldenTriplet
import io.heap.core.contentsquare.contract.ContentsquareExternalIntegration
import io.heap.core.contentsquare.contract.ContentsquareMethods
import io.heap.core.contentsquare.contract.SessionTimeoutProvider
import io.heap.core.logs.HeapLogger
import io.heap.core.transform.ContentsquareProperties
import io.heap.core.transform.contract.Transformable

import java.util.Date

/**
 * Each flag gates one direction on its own: sendHeapPageviewsToContentsquare gates
 * onTrackHeapPageview, and sendContentsquareScreenviewsToHeap gates both screenview tracking and
 * notifyContentsquareSendInProgress.
 */
class ContentsquareIntegrationSource internal constructor(
    private val sendHeapPageviewsToContentsquare: Boolean,
    private val sendContentsquareScreenviewsToHeap: Boolean,
    private val heapBridgeChannel: HeapBridgeChannel = DefaultHeapBridgeChannel(),
    private val heapCoreSDKWrapper: HeapCoreSDKWrapper = DefaultHeapCoreSDKWrapper(),
    private val sessionReplayPropertiesConditionVariable: ConditionVariableWrapper =
        DefaultConditionVariableWrapper(),
) : HeapExternalInterface,
    ContentsquareExternalIntegration, SessionTimeoutProvider, Source {
    override val name: String = INTEGRATION_NAME
    override val version: String = "0.8.10"
    /**
     * Default source info for pageviews tracked from Contentsquare screenviews when the callback
     * supplies none; the platform carries the Android OS release string.
     */
    internal val sourceInfo =
        SourceInfo(
            name = name,
            version = version,
            platform = "Android ${Build.VERSION.RELEASE}",
            emptyMap(),
        )
    /**
     * Null until setContentsquareMethods is called; while null, extendOrCreateSession returns
     * null.
     */
    private var contentsquareMethods: ContentsquareMethods? = null
    val isHeapPageviewTrackInProgress get() = _isHeapPageviewTrackInProgress
    val isContentsquareScreenviewSendInProgress get() = _isContentsquareScreenviewSendInProgress
    /**
     * When true, the next onSessionStart consumes and resets it instead of sending a session start
     * to Contentsquare.
     */
    override var currentSessionCameFromContentSquare = false

    /**
     * Last pageview tracked from a Contentsquare screenview; cleared by onStopRecording.
     */
    private var currentPageview: Pageview? = null

    // Set in onSessionStart to be able to check when the triplet changes.
    internal var latestHeapGoldenTriplet: HeapGoldenTriplet? = null

    /**
     * Raised by onTrackHeapPageview and cleared only when onContentsquareScreenView arrives.
     */
    private var _isHeapPageviewTrackInProgress = false
    /**
     * Raised by notifyContentsquareSendInProgress and cleared together with the flag above in
     * onContentsquareScreenView.
     */
    private var _isContentsquareScreenviewSendInProgress = false

    // Set when we receive a Heap screenview, and will send a screenview to Contentsquare once the triplet changes.
    internal var pendingContentsquareScreenView: Pair<String, Date>? = null

    // Source Lifecycle methods

    override suspend fun onStartRecording(options: Options) {
    }

    override suspend fun onStopRecording() {
        currentPageview = null
    }

    override suspend fun onApplicationForegrounded(timestamp: Date) {
    }

    override suspend fun onApplicationBackgrounded(timestamp: Date) {
    }

    override suspend fun onActivityForegrounded(
        activity: ActivityInfo,
        timestamp: Date,
    ) {
    }

    override suspend fun onSessionStart(
        sessionId: String,
        timestamp: Date,
        foregrounded: Boolean,
    ) {
        HeapLogger.trace("onSessionStart called for session $sessionId. currentSessionCameFromContentsquare = $currentSessionCameFromContentSquare.")
        // A session that came from Contentsquare is not echoed back; the flag is cleared so later
        // sessions are reported, and only the current triplet is saved as Contentsquare's last
        // metadata.
        if (currentSessionCameFromContentSquare) {
            currentSessionCameFromContentSquare = false
            latestHeapGoldenTriplet = heapCoreSDKWrapper.getHeapGoldenTriplet()
            heapBridgeChannel.csLastSavedHeapMetadata =
                latestHeapGoldenTriplet?.toHeapMetadata()
            return
        }
        // Both IDs are needed to build the triplet; a missing one skips the send and leaves
        // latestHeapGoldenTriplet unchanged.
        val envId = heapCoreSDKWrapper.getEnvironmentId()
        val userId = heapCoreSDKWrapper.getUserId()
        if (envId == null) {
            HeapLogger.warn(
                "Heap/Contentsquare integration failed to retrieve env ID. Session start will not be sent to Contentsquare.",
            )
            return
        }
        if (userId == null) {
            HeapLogger.warn(
                "Heap/Contentsquare integration failed to retrieve user ID. Session start will not be sent to Contentsquare.",
            )
            return
        }
        val goldenTriplet = HeapGoldenTriplet(envId, userId, sessionId)
        // Refreshing the cache here makes tripletHasChanged false again for later pageviews in
        // this session.
        if (latestHeapGoldenTriplet != goldenTriplet) {
            HeapLogger.trace("onSessionStart: Updating golden triplet in ContentsquareIntegrationSource from $latestHeapGoldenTriplet to $goldenTriplet.")
            latestHeapGoldenTriplet = goldenTriplet
        }
        heapBridgeChannel.sendSessionStart(goldenTriplet)
    }

    /**
     * Reissues only a pageview from the same session; after a session change it returns null.
     */
    override suspend fun reissuePageview(
        pageview: Pageview,
        sessionId: String,
        timestamp: Date,
    ): Pageview? =
        if (currentPageview?.sessionId == sessionId) {
            currentPageview
        } else {
            null
        }

    /**
     * Returns the stored pageview whatever sessionId and timestamp are passed.
     */
    override suspend fun activePageview(
        sessionId: String,
        timestamp: Date,
    ): Pageview? = currentPageview

    // Handling Custom Session Timeout

    override fun getSessionTimeout(): Int = heapBridgeChannel.getSessionTimeout()

    /**
     * Asks Contentsquare to extend or create a session at the current time and converts the
     * resulting triplet; this yields null if no methods are set or any ID is not numeric.
     */
    override fun extendOrCreateSession(): HeapInterface.HeapMetadata? {
        HeapLogger.trace("ContentsquareIntegrationSource.extendOrCreateSession called: ${heapBridgeChannel.getSessionTimeout()}")
        return contentsquareMethods?.extendOrCreateSession(Date())?.toHeapMetadata()
    }

    // Bridge events

    override fun onContentsquareScreenView(
        title: String,
        timestamp: Long,
        customVariables: Map<String, String>,
        isHeapPageView: Boolean,
        heapSourceInfo: HeapInterface.HeapSourceInfo?,
    ) {
        // Reopened before any early return, so threads blocked in waitForContentsquareScreenview
        // are released even when the screenview is not tracked in Heap.
        sessionReplayPropertiesConditionVariable.open("onContentsquareScreenView")
        _isHeapPageviewTrackInProgress = false
        _isContentsquareScreenviewSendInProgress = false
        // A screenview that itself came from a Heap pageview is skipped so it is not tracked
        // twice, as is every screenview when this direction is off.
        if (isHeapPageView || !sendContentsquareScreenviewsToHeap) {
            return
        }
        val properties =
            PageviewProperties
                .Builder()
                .apply {
                    // The title becomes the component name and every custom variable becomes a
                    // pageview property.
                    componentOrClassName = title
                    putAllProperties(customVariables)
                }.build()
        // Source info from the callback, when present, replaces this integration's own sourceInfo.
        currentPageview =
            heapCoreSDKWrapper.trackPageview(
                properties,
                Date(timestamp),
                heapSourceInfo?.toSourceInfo() ?: sourceInfo,
            )
    }

    override fun onTrackHeapPageview(
        componentOrClassName: String?,
        timestamp: Date,
    ) {
        HeapLogger.trace("onTrackHeapPageview called for $componentOrClassName. tripletHasChanged: $tripletHasChanged.")
        // Null names are dropped; the in-progress flag is raised before sending and cleared when
        // Contentsquare's screenview callback arrives.
        if (sendHeapPageviewsToContentsquare && componentOrClassName != null) {
            _isHeapPageviewTrackInProgress = true
            // tripletHasChanged queries the core SDK on every call; a mismatch means Contentsquare
            // has not yet been told about the new session.
            if (!tripletHasChanged) {
                heapBridgeChannel.send(componentOrClassName, timestamp.time)
            } else {
                // Held until the sources have been notified of the new session start.
                pendingContentsquareScreenView = Pair(componentOrClassName, timestamp)
            }
        }
    }

    override fun onSourcesNotifiedOfSessionStart() {
        // Flushes at most one held screenview with its original timestamp; each held pageview
        // overwrites the previous one, so only the latest is sent.
        pendingContentsquareScreenView?.let {
            heapBridgeChannel.send(it.first, it.second.time)
            pendingContentsquareScreenView = null
        }
    }

    override fun onSessionResumed() {
        // Re-syncs the cache with the core SDK and always pushes the triplet to Contentsquare, as
        // null if there is none or its IDs are not numeric.
        val heapGoldenTriplet = heapCoreSDKWrapper.getHeapGoldenTriplet()
        if (latestHeapGoldenTriplet != heapGoldenTriplet) {
            HeapLogger.trace("onSessionResume: Updating golden triplet in ContentsquareIntegrationSource from $latestHeapGoldenTriplet to $heapGoldenTriplet.")
            latestHeapGoldenTriplet = heapGoldenTriplet
        }
        heapBridgeChannel.csLastSavedHeapMetadata = heapGoldenTriplet?.toHeapMetadata()
    }

    // Setup

    override fun setContentsquareMethods(methods: ContentsquareMethods) {
        contentsquareMethods = methods
    }

    /**
     * True whenever the cache differs from the SDK's current triplet, including when only one is
     * null; for example, a new session ID keeps it true until onSessionStart or onSessionResumed
     * refreshes the cache.
     */
    val tripletHasChanged: Boolean
        get() = latestHeapGoldenTriplet != heapCoreSDKWrapper.getHeapGoldenTriplet()

    fun notifySessionReplayPropertiesUpdate() {
        // Closing makes the next waitForContentsquareScreenview block until
        // onContentsquareScreenView reopens it or the timeout passes.
        sessionReplayPropertiesConditionVariable.close("notifySessionReplayPropertiesUpdate")
    }

    /**
     * Block the calling thread until the Contentsquare Screenview event is sent.
     *
     * @param timeout The maximum waiting time in milliseconds.
     */
    @Suppress("MagicNumber")
    fun waitForContentsquareScreenview(timeout: Long = DEFAULT_COND_VAR_TIMEOUT_MS) {
        // Returns after at most the timeout even if no screenview arrives, which is 3.5 seconds
        // with the default.
        sessionReplayPropertiesConditionVariable.block(timeout, "waitForContentsquareScreenview")
    }

    /**
     * Marks a Screenview send from Contentsquare to Heap as in progress, so that waiting threads
     * block until onContentsquareScreenView has been received.
     */
    fun notifyContentsquareSendInProgress() {
        // With screenviews to Heap disabled, this call does nothing.
        if (sendContentsquareScreenviewsToHeap) {
            sessionReplayPropertiesConditionVariable.close("notifyContentsquareSendInProgress")
            _isContentsquareScreenviewSendInProgress = true
        }
    }

    fun setContentsquarePropertiesOnTransformableEvent(event: Transformable) {
        // Properties are looked up for the event's own timestamp.
        val srProperties = heapBridgeChannel.currentSessionReplayProperties(event.timestamp)
        HeapLogger.trace("setContentsquarePropertiesOnTransformableEvent: $srProperties")
        // Applied only with non-zero view and session numbers and a visitor ID; for example,
        // sessionNumber 0 leaves the event unchanged and logs the rejection. Numbers become
        // strings, and a relative time of zero or less becomes "0".
        if (srProperties != null &&
            srProperties.pageviewNumber != 0 &&
            srProperties.sessionNumber != 0 &&
            srProperties.visitorId.isNotEmpty()
        ) {
            event.contentsquareProperties =
                ContentsquareProperties(
                    projectId = srProperties.projectId.toString(),
                    visitorId = srProperties.visitorId,
                    sessionNumber = srProperties.sessionNumber.toString(),
                    viewNumber = srProperties.pageviewNumber.toString(),
                    relativeTimeMs =
                        if (srProperties.relativeTimeMs > 0) srProperties.relativeTimeMs.toString() else "0",
                )
        } else if (srProperties != null) {
            HeapLogger.trace("Rejecting SR properties: $srProperties.")
        }
    }

    @Suppress("MagicNumber")
    companion object {
        const val INTEGRATION_NAME = "cs_integration"
        /**
         * Default upper bound, in milliseconds, for waitForContentsquareScreenview.
         */
        const val DEFAULT_COND_VAR_TIMEOUT_MS = 3500L
    }

    /**
     * Holds one shared instance, null until it is assigned.
     */
    class Provider {
        var contentsquareIntegrationSource: ContentsquareIntegrationSource? = null
    }
}
