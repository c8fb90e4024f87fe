/*
 * Drives one card from the first check to opening a door, printing every state. With no badges,
 * the check settles on ReadyToGenerate. Issuing makes Portal create an active badge, so the state
 * turns Active. Scanning then reads true after openDoorManually and false after
 * unregisterEndpoint.
 */
package com.mitanix.swp

import com.mitanix.library_access.SharryAccess
import com.mitanix.library_access_salto.SaltoAccessManager
import model.CardState
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import portal.Portal

/** The access card as the app's screens use it, against the stand-in portal: run with -Dtest=AccessExample. */
@RunWith(RobolectricTestRunner::class)
class AccessExample {
    @Test
    fun useAccessCard() {
        val portal = Portal().apply { pointKoinHere() }
        val manager = SaltoAccessManager
        // Keys are kept per user, so without a user id the stored key reads as null.
        SharryAccess.setUserUuidCallback { "example-user" }
        manager.cardState.observeForever { println("card state: $it") }
        manager.checkCard()
        portal.await { manager.cardState.value == CardState.ReadyToGenerate }
        manager.issueCard()
        portal.await { manager.cardState.value is CardState.Active }
        manager.openDoorManually()
        println("scanning: ${manager.sdkManager.scanning}")
        manager.unregisterEndpoint()
        println("scanning: ${manager.sdkManager.scanning}")
    }
}
