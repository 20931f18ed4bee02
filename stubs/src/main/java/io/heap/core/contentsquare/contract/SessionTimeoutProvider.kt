/*
 * Stand-in for the core SDK's contract of whatever sets its session timeout.
 */
package io.heap.core.contentsquare.contract

interface SessionTimeoutProvider {
    fun getSessionTimeout(): Int
}
