/*
 * Stand-in for what the core SDK offers the Contentsquare integration.
 */
package io.heap.core.contentsquare.contract

import io.heap.core.contentsquare.HeapGoldenTriplet
import java.util.Date

interface ContentsquareMethods {
    fun extendOrCreateSession(timestamp: Date): HeapGoldenTriplet?
}
