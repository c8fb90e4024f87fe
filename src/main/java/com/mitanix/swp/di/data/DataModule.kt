/*
 * Registers one shared OkHttp client with a certificate-transparency network check, and registers
 * Retrofit as a factory, so every lookup builds it anew.
 */
package com.mitanix.swp.di.data

import com.appmattus.certificatetransparency.certificateTransparencyInterceptor
import com.mitanix.base.device.BaseApp
import okhttp3.OkHttpClient
import org.koin.dsl.module

fun dataModule(app: BaseApp) = module {
    single { OkHttpClient.Builder().addNetworkInterceptor(certificateTransparencyInterceptor(CertificateTransparencyHosts)).build() }
    factory(definition = NetworkRetrofitFactory(app))
}
