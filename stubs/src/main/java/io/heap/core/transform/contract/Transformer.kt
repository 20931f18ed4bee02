/*
 * Stand-in for the core SDK's event transformer.
 */
package io.heap.core.transform.contract

import io.heap.core.transform.TransformableEvent

abstract class Transformer(val name: String, val sync: Boolean) {
    abstract fun transform(event: TransformableEvent)
}
