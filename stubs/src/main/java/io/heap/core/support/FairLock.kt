/*
 * Stand-in for the core SDK's fair lock: runs a block while holding a fair lock.
 */
package io.heap.core.support

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class FairLock {
    private val lock = ReentrantLock(true)

    operator fun <T> invoke(block: () -> T): T = lock.withLock(block)
}
