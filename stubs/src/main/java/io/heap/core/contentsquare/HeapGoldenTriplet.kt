/*
 * Stand-in for the core SDK's (environment, user, session) id triplet, equal by value.
 */
package io.heap.core.contentsquare

data class HeapGoldenTriplet(
    val environmentId: String,
    val userId: String,
    val sessionId: String,
)
