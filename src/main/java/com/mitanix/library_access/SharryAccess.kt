/*
 * Holds the access library's shared state: the private "access" preferences file, set by init, and
 * the callback that gives the current user's id. init must run first, as App.onCreate does, or
 * reading the unset lateinit preferences throws. logAction writes to logcat under the tag
 * "SharryAccess".
 */
package com.mitanix.library_access

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.mitanix.library_logger.entity.KibanaMessageType
import logging.LogLevel
import model.CardProvider

object SharryAccess {
    private lateinit var sharedPreferences: SharedPreferences
    private var userUuidCallback: () -> String? = { null }

    fun init(context: Context) {
        sharedPreferences = context.getSharedPreferences("access", Context.MODE_PRIVATE)
    }

    fun getSharedPreferences() = sharedPreferences

    fun getUserUuidCallback() = userUuidCallback

    /** Set by the signed-in app; until then there is no user. */
    fun setUserUuidCallback(callback: () -> String?) {
        userUuidCallback = callback
    }

    fun logAction(provider: CardProvider, level: LogLevel, type: KibanaMessageType, message: String) {
        Log.println(level.priority, "SharryAccess", "$provider: ${type.message} | $message")
    }
}
