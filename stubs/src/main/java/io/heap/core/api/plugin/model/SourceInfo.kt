/*
 * Stand-in for the core SDK's description of the source that tracked an event.
 */
package io.heap.core.api.plugin.model

data class SourceInfo(
    val name: String,
    val version: String,
    val platform: String,
    val properties: Map<String, String>,
)
