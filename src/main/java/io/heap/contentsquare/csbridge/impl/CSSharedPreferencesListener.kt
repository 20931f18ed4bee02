/*
 * Turns changes to the Contentsquare SharedPreferences file into send-start notifications for a
 * ContentsquareIntegrationSource. Provider creates the listener and registers it on that file in
 * one step, and because the constructor is private, an instance cannot be created without
 * registering it. Android then calls onSharedPreferenceChanged for each key change. That call is
 * guarded so failures go to Bailer, and only the screen timestamp key reaches
 * onContentsquareSendStart.
 */
package io.heap.contentsquare.csbridge.impl

import android.content.Context
import android.content.SharedPreferences
import io.heap.contentsquare.csbridge.ContentsquareIntegrationSource
import io.heap.contentsquare.csbridge.contract.ContentsquareSendNotifier
import io.heap.core.common.bail.Bailer

/**
 * Implementation of the ContentsquareSendNotifier.
 * Listens to changes on the Contentsquare SharedPreferences.
 * That's how we can get notifications when the Contentsquare SDK has
 * updated its SharedPreferences.
 */
internal class CSSharedPreferencesListener private constructor(
    contentsquareIntegrationSource: ContentsquareIntegrationSource,
) : ContentsquareSendNotifier(contentsquareIntegrationSource), SharedPreferences.OnSharedPreferenceChangeListener {

    companion object {
        /**
         * Name of the preferences file that is opened in MODE_PRIVATE and watched.
         */
        private const val CONTENTSQUARE_SHARED_PREFS = "CONTENTSQUARE_SHARED_PREFS"

        // Only changes to this key are treated as the start of a Contentsquare send.
        private const val SCREEN_TIMESTAMP_KEY = "SCREEN_TIMESTAMP"
    }

    class Provider(private val context: Context) : ContentsquareSendNotifier.Provider {
        override fun getContentsquareSendNotifier(contentsquareIntegrationSource: ContentsquareIntegrationSource): ContentsquareSendNotifier {
            val contentsquareSendNotifier = CSSharedPreferencesListener(contentsquareIntegrationSource)
            context
                    .getSharedPreferences(CONTENTSQUARE_SHARED_PREFS, Context.MODE_PRIVATE)
                    .registerOnSharedPreferenceChangeListener(contentsquareSendNotifier)
            // Android keeps only a weak reference to registered listeners, so the caller must keep
            // the returned notifier reachable or callbacks stop arriving.
            return contentsquareSendNotifier
        }
    }

    // Do the bare minimum here and just notify the corresponding
    // ContentsquareIntegrationSource object of the SharedPreferences change.
    override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
        try {
            unsafeOnSharedPreferenceChanged(preferences, key)
        } catch (td: ThreadDeath) {
            // ThreadDeath is rethrown so a stopped thread still unwinds, while every other
            // Throwable goes to Bailer instead of propagating into the Android callback.
            throw td
        } catch (t: Throwable) {
            Bailer.bail(t)
        }
    }

    private fun unsafeOnSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
        // A null key, which Android can pass when the file is cleared, falls to the empty branch
        // like every other key.
        when(key) {
            SCREEN_TIMESTAMP_KEY -> onContentsquareSendStart()
            else -> {}
        }
    }

}
