/*
 * Stand-in for the store kit's rate manager (outside code that cannot be had here): a small
 * working replacement that keeps its launch count and the user's answer in preferences.
 */
package core.kit.support.store

import android.content.Context
import android.content.SharedPreferences

class RateManager {
    companion object {
        private const val PROMPT_AFTER_LAUNCHES = 3

        internal fun preferences(context: Context): SharedPreferences =
            context.getSharedPreferences("rate_manager", Context.MODE_PRIVATE)

        /**
         * Counts one launch of the app.
         */
        fun init(context: Context) {
            val prefs = preferences(context)
            prefs.edit().putInt("launches", prefs.getInt("launches", 0) + 1).apply()
        }

        /**
         * True while the user has neither rated nor declined.
         */
        fun canRate(context: Context): Boolean = !preferences(context).getBoolean("done", false)

        fun shouldPromptOnExit(context: Context): Boolean =
            canRate(context) && preferences(context).getInt("launches", 0) >= PROMPT_AFTER_LAUNCHES

        internal fun setDone(context: Context) {
            preferences(context).edit().putBoolean("done", true).apply()
        }
    }
}
