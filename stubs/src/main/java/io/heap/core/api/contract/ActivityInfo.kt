/*
 * Stand-in for the core SDK's description of a foregrounded activity; the integration reads none of it.
 */
package io.heap.core.api.contract

interface ActivityInfo
