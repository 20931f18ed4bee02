/*
 * Stand-in for the core SDK's logger: prints each message with its level.
 */
package io.heap.core.logs

object HeapLogger {
    fun trace(message: String) = print("TRACE", message, null)

    fun warn(message: String, source: String? = null, throwable: Throwable? = null) = print("WARN", message, throwable)

    fun debug(source: String, throwable: Throwable? = null, message: () -> String) = print("DEBUG", message(), throwable)

    private fun print(level: String, message: String, throwable: Throwable?) {
        println("$level: $message" + (throwable?.let { " ($it)" } ?: ""))
    }
}
