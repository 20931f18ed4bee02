/*
 * Stand-in for the core SDK's source contract: the lifecycle calls that the core makes on a source.
 */
package io.heap.core.api.plugin.contract

import io.heap.core.Options
import io.heap.core.api.contract.ActivityInfo
import io.heap.core.api.plugin.model.Pageview
import java.util.Date

interface Source {
    val name: String
    val version: String

    suspend fun onStartRecording(options: Options)

    suspend fun onStopRecording()

    suspend fun onApplicationForegrounded(timestamp: Date)

    suspend fun onApplicationBackgrounded(timestamp: Date)

    suspend fun onActivityForegrounded(activity: ActivityInfo, timestamp: Date)

    suspend fun onSessionStart(sessionId: String, timestamp: Date, foregrounded: Boolean)

    suspend fun reissuePageview(pageview: Pageview, sessionId: String, timestamp: Date): Pageview?

    suspend fun activePageview(sessionId: String, timestamp: Date): Pageview?
}
