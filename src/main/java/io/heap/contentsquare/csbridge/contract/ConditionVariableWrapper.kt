/*
 * Declares open, close and blocking waits, each tagged with a source string.
 */
package io.heap.contentsquare.csbridge.contract

internal interface ConditionVariableWrapper {
    fun open(source: String)

    fun close(source: String)

    fun block(source: String)

    fun block(timeoutMs: Long, source: String)
}
