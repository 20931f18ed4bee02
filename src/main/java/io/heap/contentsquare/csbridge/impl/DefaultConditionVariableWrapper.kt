/*
 * Wraps an Android ConditionVariable, tracing each open, close and block with the caller's source
 * label. A thread in block waits until another thread calls open. The variable then stays open,
 * and later block calls pass straight through, until close is called.
 */
package io.heap.contentsquare.csbridge.impl

import android.os.ConditionVariable
import io.heap.contentsquare.csbridge.contract.ConditionVariableWrapper
import io.heap.core.logs.HeapLogger

internal class DefaultConditionVariableWrapper(initialState: Boolean = false) : ConditionVariableWrapper {
    private val conditionVariable = ConditionVariable(initialState)

    override fun open(source: String) {
        HeapLogger.trace("Opening condition variable (source = $source).")
        conditionVariable.open()
    }

    override fun close(source: String) {
        HeapLogger.trace("Closing condition variable (source = $source).")
        conditionVariable.close()
    }

    override fun block(source: String) {
        HeapLogger.trace("Blocking condition variable (source = $source).")
        conditionVariable.block()
        HeapLogger.trace("Condition variable blocking complete (source = $source).")
    }

    override fun block(timeoutMs: Long, source: String) {
        HeapLogger.trace("Blocking condition variable (source = $source).")
        // Returns after timeoutMs even if the variable was never opened, and the completion trace
        // is logged either way.
        conditionVariable.block(timeoutMs)
        HeapLogger.trace("Condition variable blocking complete (source = $source).")
    }
}
