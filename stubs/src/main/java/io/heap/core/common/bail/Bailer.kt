/*
 * Stand-in for the core SDK's handler of unexpected throwables: prints them.
 */
package io.heap.core.common.bail

object Bailer {
    fun bail(throwable: Throwable) {
        throwable.printStackTrace()
    }
}
