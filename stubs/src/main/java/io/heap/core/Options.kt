/*
 * Stand-in for the core SDK's recording options; the integration reads none of them.
 */
package io.heap.core

class Options
