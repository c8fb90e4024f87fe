/*
 * selectedLocale reads the default locale's language on every access, for example "sk".
 */
package com.mitanix.base.device

import android.app.Application
import java.util.Locale

abstract class BaseApp : Application() {
    val selectedLocale: String
        get() = Locale.getDefault().language
}
