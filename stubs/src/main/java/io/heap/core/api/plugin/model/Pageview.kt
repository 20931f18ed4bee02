/*
 * Stand-in for the core SDK's pageview: the session it belongs to and what it was tracked with.
 */
package io.heap.core.api.plugin.model

import java.util.Date

data class Pageview(
    val sessionId: String,
    val properties: PageviewProperties,
    val timestamp: Date,
    val sourceInfo: SourceInfo?,
)
