/*
 * Creates a Retrofit instance for Koin, with the selected locale in the versioned API base URL and
 * Moshi for JSON conversion.
 */
package com.mitanix.swp.di.data

import com.mitanix.base.device.BaseApp
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

internal class NetworkRetrofitFactory(private val baseApp: BaseApp) : (Scope, DefinitionParameters) -> Retrofit {
    /**
     * The OkHttp client is resolved from the Koin scope, and the locale is read again on each
     * invocation.
     */
    override fun invoke(scope: Scope, params: DefinitionParameters): Retrofit = Retrofit.Builder()
        .baseUrl("https://portal.example/${baseApp.selectedLocale}/api/v7/")
        .addConverterFactory(MoshiConverterFactory.create())
        .client(scope.get())
        .build()
}
