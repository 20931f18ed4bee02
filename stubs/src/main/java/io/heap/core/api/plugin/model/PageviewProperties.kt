/*
 * Stand-in for the core SDK's pageview properties and their builder.
 */
package io.heap.core.api.plugin.model

data class PageviewProperties(
    val componentOrClassName: String?,
    val properties: Map<String, String>,
) {
    class Builder {
        var componentOrClassName: String? = null
        private val properties = LinkedHashMap<String, String>()

        fun putAllProperties(properties: Map<String, String>) = apply { this.properties.putAll(properties) }

        fun build() = PageviewProperties(componentOrClassName, properties.toMap())
    }
}
