/*
 * Each setActivity call replaces the earlier reference, so only the last activity set is held.
 */
package ui

import android.app.Activity
import java.lang.ref.WeakReference

/** Holds the activity that the lock SDK works with, without keeping it alive. */
object ActivityHolder {
    private var activity = WeakReference<Activity>(null)

    fun setActivity(activity: Activity) {
        this.activity = WeakReference(activity)
    }
}
