/*
 * Adds one wildcard host pattern for portal subdomains to a certificate transparency interceptor
 * builder when invoked.
 */
package com.mitanix.swp.di.data

import com.appmattus.certificatetransparency.CTInterceptorBuilder

internal object CertificateTransparencyHosts : (CTInterceptorBuilder) -> Unit {
    override fun invoke(builder: CTInterceptorBuilder) {
        with(builder) {
            +"*.portal.example"
        }
    }
}
