package io.heap.contentsquare.csbridge

import android.content.Context
import com.contentsquare.android.Contentsquare
import com.contentsquare.android.core.communication.heap.HeapInterface.HeapMetadata
import com.contentsquare.android.core.communication.heap.HeapInterface.HeapSourceInfo
import com.contentsquare.android.internal.features.bridge.heap.HeapBridge
import io.heap.core.Heap
import io.heap.core.api.plugin.model.PageviewProperties
import io.heap.core.api.plugin.model.SourceInfo
import io.heap.core.contentsquare.ContentsquareBridge
import io.heap.core.transform.ContentsquareProperties
import io.heap.core.transform.TransformableEvent
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class HeapContentsquareIntegrationTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var source: ContentsquareIntegrationSource

    @Before
    fun setUp() {
        Heap.startRecording("11", "22", "33")
        Contentsquare.visitorId = "visitor"
        bind(true, true)
    }

    @After
    fun tearDown() {
        HeapContentsquareIntegration.unbind()
        Heap.stopRecording()
    }

    /**
     * Unbinds first because binding again while bound keeps the old source, as
     * bindRegistersWithBothSdksOnce shows. The cast throws if no source was registered under the
     * integration's name.
     */
    private fun bind(sendPageviews: Boolean, sendScreenviews: Boolean) {
        HeapContentsquareIntegration.unbind()
        HeapContentsquareIntegration.bind(context, sendPageviews, sendScreenviews)
        source = Heap.sources[ContentsquareIntegrationSource.INTEGRATION_NAME] as ContentsquareIntegrationSource
    }

    /**
     * runBlocking is needed because onSessionStart suspends. The session start that reaches
     * HeapBridge clears its screenview list, so each test's views count from zero.
     */
    private fun startSession(sessionId: String = "33") = runBlocking {
        Heap.startRecording("11", "22", sessionId)
        source.onSessionStart(sessionId, Date(), true)
        source.onSourcesNotifiedOfSessionStart()
    }

    /** The session-replay SDK's first step of a screenview send: it writes the screen's timestamp. */
    private fun writeScreenTimestamp() {
        // The value is nanoTime, not a wall clock.
        // contentsquareSendHoldsAsyncTransformerUntilScreenview expects this write alone to mark a
        // screenview send as in progress.
        context.getSharedPreferences("CONTENTSQUARE_SHARED_PREFS", Context.MODE_PRIVATE)
            .edit().putLong("SCREEN_TIMESTAMP", System.nanoTime()).commit()
    }

    /** Plays a screenview that starts in the session-replay SDK, as that SDK sends it. */
    private fun contentsquareScreenview(title: String, heapSourceInfo: HeapSourceInfo? = null) {
        writeScreenTimestamp()
        HeapBridge.heapExternalInterface!!.onContentsquareScreenView(title, 5_000, mapOf("k" to "v"), false, heapSourceInfo)
    }

    /**
     * last picks the newest transformer with that name and throws if none has it.
     */
    private val syncTransformer get() = Heap.transformers.last { it.name == "sync_session_replay_properties_transformer" }
    private val asyncTransformer get() = Heap.transformers.last { it.name == "async_session_replay_properties_transformer" }

    private fun activePageview() = runBlocking { source.activePageview("33", Date()) }

    @Test
    fun bindRegistersWithBothSdksOnce() {
        assertSame(source, HeapBridge.heapExternalInterface)
        assertSame(source, ContentsquareBridge.integration)
        val transformers = Heap.transformers.takeLast(2).map { it.name }
        assertEquals(listOf("sync_session_replay_properties_transformer", "async_session_replay_properties_transformer"), transformers)

        val count = Heap.transformers.size
        // A second bind while bound is expected to change nothing, even with both flags off.
        HeapContentsquareIntegration.bind(context, false, false)
        assertSame(source, Heap.sources[ContentsquareIntegrationSource.INTEGRATION_NAME])
        assertSame(source, HeapBridge.heapExternalInterface)
        assertEquals(count, Heap.transformers.size)
    }

    @Test
    fun unbindClearsEverythingAndBindWorksAgain() {
        HeapContentsquareIntegration.unbind()
        assertNull(HeapBridge.heapExternalInterface)
        assertNull(ContentsquareBridge.integration)
        assertFalse(Heap.sources.containsKey(ContentsquareIntegrationSource.INTEGRATION_NAME))
        assertNull(HeapContentsquareIntegration.currentContentsquareIntegrationSource)
        assertFalse(HeapContentsquareIntegration.isBound)

        val old = source
        bind(true, true)
        assertNotSame(old, source)
        assertSame(source, HeapBridge.heapExternalInterface)
    }

    @Test
    fun sessionStartSendsNumericTriplet() {
        startSession()
        assertEquals(HeapMetadata(sessionId = 33, userId = 22, environmentId = 11), HeapBridge.sessionMetadata)
    }

    @Test
    fun sessionStartSendsNothingWithoutIdsOrNumbers() = runBlocking {
        startSession()
        // The counter is read here rather than assumed, since earlier tests have already raised
        // it.
        val sessionNumber = HeapBridge.sessionNumber
        Heap.stopRecording()
        // First there is no recording at all, then there is a user id that does not parse as a
        // Long; in neither case is a new Contentsquare session expected.
        source.onSessionStart("34", Date(), true)
        Heap.startRecording("11", "user-a", "35")
        source.onSessionStart("35", Date(), true)
        assertEquals(sessionNumber, HeapBridge.sessionNumber)
    }

    @Test
    fun sessionFromContentsquareOnlySavesTriplet() = runBlocking {
        startSession()
        val sessionNumber = HeapBridge.sessionNumber
        // Cleared so that the next assertion proves this session start saved the triplet.
        HeapBridge.lastSavedHeapMetadata = null
        Heap.startRecording("11", "22", "36")
        // Played as the core marks a session that Contentsquare started: the triplet is only
        // saved, no session is sent, and both flags end false.
        source.currentSessionCameFromContentSquare = true
        source.onSessionStart("36", Date(), true)
        assertEquals(sessionNumber, HeapBridge.sessionNumber)
        assertEquals(HeapMetadata(36, 22, 11), HeapBridge.lastSavedHeapMetadata)
        assertFalse(source.currentSessionCameFromContentSquare)
        assertFalse(source.tripletHasChanged)
    }

    @Test
    fun sessionResumedResyncsTriplet() {
        Heap.startRecording("11", "22", "37")
        // The flag turns true as soon as Heap's ids change, with no call on the source.
        // onSessionResumed saves the new triplet and clears the flag.
        assertTrue(source.tripletHasChanged)
        source.onSessionResumed()
        assertFalse(source.tripletHasChanged)
        assertEquals(HeapMetadata(37, 22, 11), HeapBridge.lastSavedHeapMetadata)
    }

    @Test
    fun heapPageviewGoesToContentsquare() {
        startSession()
        // HeapBridge.send answers the view back as a screenview from Heap, and that answer must
        // not become a Heap pageview.
        source.onTrackHeapPageview("Home", Date(1_000))
        assertEquals(listOf("Home" to 1_000L), HeapBridge.screenviews)
        // The screenview that came from Heap is not tracked back in Heap.
        assertNull(activePageview())
        assertFalse(source.isHeapPageviewTrackInProgress)
    }

    @Test
    fun heapPageviewAfterTripletChangeWaitsForSessionStart() {
        startSession()
        // While the ids differ from the last sent session, pageviews are held. Only the latest
        // one, Second at 2000, is sent once session 38 starts.
        Heap.startRecording("11", "22", "38")
        source.onTrackHeapPageview("First", Date(1_000))
        source.onTrackHeapPageview("Second", Date(2_000))
        assertTrue(HeapBridge.screenviews.isEmpty())
        startSession("38")
        assertEquals(listOf("Second" to 2_000L), HeapBridge.screenviews)
    }

    @Test
    fun heapPageviewIsNotSentWhenOffOrUnnamed() {
        startSession()
        source.onTrackHeapPageview(null, Date())
        // An unnamed pageview is dropped, and with pageviews off a named one is dropped too.
        bind(false, true)
        source.onTrackHeapPageview("Home", Date())
        assertTrue(HeapBridge.screenviews.isEmpty())
    }

    @Test
    fun contentsquareScreenviewBecomesActiveHeapPageview() = runBlocking {
        startSession()
        contentsquareScreenview("Cart")
        // The title becomes the pageview's name, the custom variables become its properties and
        // 5000 becomes its timestamp. With no source info, the source's own is used.
        val pageview = activePageview()!!
        assertEquals(PageviewProperties("Cart", mapOf("k" to "v")), pageview.properties)
        assertEquals(Date(5_000), pageview.timestamp)
        assertEquals(source.sourceInfo, pageview.sourceInfo)
        // Reissue returns the same pageview for its own session and null for any other session.
        assertSame(pageview, source.reissuePageview(pageview, "33", Date()))
        assertNull(source.reissuePageview(pageview, "39", Date()))

        // Given source info replaces the source's own, with empty properties.
        contentsquareScreenview("Cart", HeapSourceInfo("web", "2.0", "Browser"))
        assertEquals(SourceInfo("web", "2.0", "Browser", emptyMap()), activePageview()!!.sourceInfo)

        source.onStopRecording()
        assertNull(activePageview())
    }

    @Test
    fun contentsquareScreenviewIsNotTrackedWhenOff() {
        bind(true, false)
        startSession()
        contentsquareScreenview("Cart")
        // With screenviews off, nothing is tracked, but the in-progress mark from the timestamp
        // write is still cleared.
        assertNull(activePageview())
        assertFalse(source.isContentsquareScreenviewSendInProgress)
    }

    @Test
    fun sessionTimeoutAndExtendOrCreateSession() {
        HeapBridge.timeout = 45
        assertEquals(45, source.getSessionTimeout())
        assertEquals(HeapMetadata(33, 22, 11), source.extendOrCreateSession())

        Heap.startRecording("11", "22", "session-a")
        assertNull(source.extendOrCreateSession())
        assertNull(ContentsquareIntegrationSource(true, true).extendOrCreateSession())
    }

    @Test
    fun syncTransformerCopiesReplayProperties() {
        Contentsquare.projectId = 7
        startSession()
        source.onTrackHeapPageview("Home", Date())
        // With one view sent and the event 1500 ms after the session start, the expected
        // properties are project 7, view 1 and relative time 1500.
        val event = TransformableEvent(Date(HeapBridge.sessionStartTime + 1_500))
        syncTransformer.transform(event)
        val properties = ContentsquareProperties("7", "visitor", HeapBridge.sessionNumber.toString(), "1", "1500")
        assertEquals(properties, event.contentsquareProperties)

        // An event before the session start would give a negative difference, but the test expects
        // 0.
        val early = TransformableEvent(Date(0))
        syncTransformer.transform(early)
        assertEquals("0", early.contentsquareProperties.relativeTimeMs)
    }

    @Test
    fun replayPropertiesWithoutViewOrVisitorAreRejected() {
        startSession()
        val event = TransformableEvent(Date())
        // Session start cleared the view list, so no view exists yet and nothing is set. In the
        // next step a view exists but the visitor id is empty, and again nothing is set.
        source.setContentsquarePropertiesOnTransformableEvent(event)
        assertNull(event.contentsquareProperties)

        source.onTrackHeapPageview("Home", Date())
        Contentsquare.visitorId = ""
        source.setContentsquarePropertiesOnTransformableEvent(event)
        assertNull(event.contentsquareProperties)
    }

    @Test
    fun asyncTransformerWaitsForScreenviewAfterTripletChange() {
        startSession()
        source.onTrackHeapPageview("Home", Date())
        Heap.startRecording("11", "22", "40")
        val event = TransformableEvent(Date())
        syncTransformer.transform(event)
        assertNull(event.contentsquareProperties)

        // The async transformer blocks on its own thread. Joining with a timeout keeps the test
        // from hanging, and a thread still alive after 300 ms shows that it waits.
        val waiting = thread { asyncTransformer.transform(event) }
        waiting.join(300)
        assertTrue(waiting.isAlive)
        // The test releases the wait by starting session 40 and sending a pageview in it, which
        // gives view number 1.
        startSession("40")
        source.onTrackHeapPageview("Home", Date())
        waiting.join(1_000)
        assertFalse(waiting.isAlive)
        assertEquals("1", event.contentsquareProperties.viewNumber)
    }

    @Test
    fun asyncTransformerKeepsGivenProperties() {
        val given = ContentsquareProperties("1", "v", "1", "1", "1")
        val event = TransformableEvent(Date()).apply { contentsquareProperties = given }
        // Properties already on the event are left in place as the same instance.
        asyncTransformer.transform(event)
        assertSame(given, event.contentsquareProperties)
    }

    @Test
    fun contentsquareSendHoldsAsyncTransformerUntilScreenview() {
        startSession()
        source.onTrackHeapPageview("Home", Date())
        // Only the timestamp write starts the send; no screenview has arrived yet.
        writeScreenTimestamp()
        assertTrue(source.isContentsquareScreenviewSendInProgress)

        val event = TransformableEvent(Date())
        val waiting = thread { asyncTransformer.transform(event) }
        waiting.join(300)
        assertTrue(waiting.isAlive)
        // This arrival releases the transformer. It does not go through HeapBridge.send, so the
        // view count stays at 1.
        HeapBridge.heapExternalInterface!!.onContentsquareScreenView("Cart", 5_000, emptyMap(), false, null)
        waiting.join(1_000)
        assertFalse(source.isContentsquareScreenviewSendInProgress)
        assertEquals("1", event.contentsquareProperties.viewNumber)
    }
}
