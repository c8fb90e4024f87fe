/*
 * Starts Koin and the access preferences before the access feature, because card checks read both,
 * and starts the feature only when the build flag allows it.
 */
package com.mitanix.swp

import com.mitanix.base.device.BaseApp
import com.mitanix.library_access.SharryAccess
import com.mitanix.library_access_salto.SaltoAccessManager
import com.mitanix.swp.di.data.dataModule
import org.koin.core.context.startKoin

class App : BaseApp() {
    override fun onCreate() {
        super.onCreate()
        startKoin { modules(dataModule(this@App)) }
        SharryAccess.init(this)
        if (BuildConfig.IS_ACCESS_FEATURE_AVAILABLE) SaltoAccessManager.initAccess()
    }
}
