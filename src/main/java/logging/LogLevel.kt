/*
 * Each level carries the android.util.Log priority that Log.println takes.
 */
package logging

import android.util.Log

enum class LogLevel(val priority: Int) { INFO(Log.INFO), WARNING(Log.WARN), ERROR(Log.ERROR) }
