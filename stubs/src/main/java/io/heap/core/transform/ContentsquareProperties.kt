/*
 * Stand-in for the core SDK's session replay properties carried by an event.
 */
package io.heap.core.transform

data class ContentsquareProperties(
    val projectId: String,
    val visitorId: String,
    val sessionNumber: String,
    val viewNumber: String,
    val relativeTimeMs: String,
)
