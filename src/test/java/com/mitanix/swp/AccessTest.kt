/*
 * Checks SaltoAccessManager's card flows end to end against a Portal server in this process. Each
 * test drives the manager, runs the main looper until cardState reaches the expected class, and
 * then asserts the portal's badges, the SDK's card and flags, and the stored key. The manager and
 * its SDK are singletons that outlive a test, so setUp clears the SDK, the state and the observer.
 * Robolectric's new application restarts Koin and the preferences for every test.
 */
package com.mitanix.swp

import android.content.pm.PackageManager
import androidx.lifecycle.Observer
import com.mitanix.library_access.SharryAccess
import com.mitanix.library_access_salto.SaltoAccessManager
import java.util.Locale
import java.util.concurrent.TimeUnit
import key.DigitalKey
import model.CardState
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import portal.Portal

@RunWith(RobolectricTestRunner::class)
class AccessTest {
    /**
     * Each test gets a new Portal, so badge ids start again at 1.
     */
    private val portal = Portal()
    private val manager = SaltoAccessManager
    private val sdk = manager.sdkManager
    private val states = mutableListOf<CardState>()
    /**
     * Collects every posted state, so a test can see the states passed through on the way to the
     * final one.
     */
    private val observer = Observer<CardState> { states += it }

    @Before
    fun setUp() {
        portal.pointKoinHere()
        SharryAccess.setUserUuidCallback { "u1" }
        // Clears the SDK card, key activation, preparation and scanning left by the previous test.
        sdk.unregister {}
        sdk.stopScanning()
        manager.cardState.value = CardState.Initial
        manager.cardState.observeForever(observer)
    }

    @After
    fun tearDown() {
        manager.cardState.removeObserver(observer)
        // Stopping Koin lets the next test's application start it again, since startKoin refuses
        // to run twice.
        stopKoin()
        portal.server.shutdown()
    }

    /**
     * portal.await gives up silently after its tries, so this assertion reports the state actually
     * reached.
     */
    private inline fun <reified S : CardState> await() {
        portal.await { manager.cardState.value is S }
        assertTrue("${manager.cardState.value}", manager.cardState.value is S)
    }

    /** Checks the card while the portal holds one badge in [badgeState], or none. */
    private inline fun <reified S : CardState> checkWith(badgeState: String?, code: String? = "1:k") {
        portal.badges.clear()
        badgeState?.let { putBadge(it, code) }
        // Resetting to Initial keeps an expected class equal to the previous one from being met
        // before the new answer arrives.
        manager.cardState.value = CardState.Initial
        manager.checkCard()
        await<S>()
    }

    private fun putBadge(state: String, code: String?) {
        portal.badges += mutableMapOf("id" to "1", "state" to state, "invitationCode" to code)
    }

    /**
     * Drains every request recorded since the last drain; takeRequest without waiting gives null
     * once none are left, which ends the sequence.
     */
    private fun requests() = generateSequence { portal.server.takeRequest(0, TimeUnit.SECONDS)?.path }.toList()

    @Test
    fun startRegistersStoredKeyAndChecksCard() {
        putBadge("active", "1:k")
        manager.saveBinaryKey("1:k")
        // Stops Koin so that the rerun onCreate can start it again; the new Koin gets the default
        // client, so it is redirected once more.
        stopKoin()
        sdk.initialized = false
        RuntimeEnvironment.getApplication().onCreate()
        portal.pointKoinHere()
        await<CardState.Active>()
        assertTrue(sdk.initialized)
        assertEquals(DigitalKey("1:k"), sdk.card)
    }

    @Test
    fun portalUrlTakesLocaleOnEveryCall() {
        for (language in listOf("sk", "en")) {
            Locale.setDefault(Locale(language))
            checkWith<CardState.ReadyToGenerate>(null)
            // Retrofit is built per call, so the path prefix follows the current locale: /sk/
            // first, then /en/.
            assertEquals(listOf("/$language/api/v7/access/salto/badges"), requests())
        }
        // Redirecting adds an application interceptor, so the certificate-transparency interceptor
        // stays the only network interceptor.
        assertEquals(1, GlobalContext.get().get<OkHttpClient>().networkInterceptors.size)
    }

    @Test
    fun cardWithStoredKeyFollowsBadgeState() {
        manager.saveBinaryKey("1:k")
        checkWith<CardState.Active>("active")
        // The key id is the part of "1:k" before the colon.
        assertEquals("1", sdk.activeKeyId)
        checkWith<CardState.Activating>("activating")
        checkWith<CardState.Deactivating>("deactivating")
        // With the key already in the SDK, an inactive badge shows Inactive, is activated on the
        // portal and ends Active, with the SDK card cleared.
        sdk.card = DigitalKey("1:k")
        checkWith<CardState.Active>("inactive")
        assertTrue(states.any { it is CardState.Inactive })
        assertEquals("active", portal.badges[0]["state"])
        assertNull(sdk.card)
        // A deactivated badge passes through Revoked and is deleted from the portal, which leaves
        // only ReadyToGenerate.
        checkWith<CardState.ReadyToGenerate>("deactivated")
        assertTrue(CardState.Revoked in states)
        assertTrue(portal.badges.isEmpty())
    }

    @Test
    fun cardWithoutStoredKeyFollowsBadgeState() {
        checkWith<CardState.InactiveWithoutCard>("inactive")
        checkWith<CardState.Activating>("activating")
        checkWith<CardState.Deactivating>("deactivating")
        // Without an invitation code there is no key to take, so an active badge counts as being
        // on another device.
        checkWith<CardState.ActiveOnAnotherDevice>("active", code = null)
        checkWith<CardState.ReadyToGenerate>("deactivated")
        assertTrue(CardState.Revoked in states)
        assertTrue(portal.badges.isEmpty())
        assertTrue(sdk.prepared)
        // An active badge with the code "1:k" gives that key, and the manager stores it.
        checkWith<CardState.Active>("active")
        assertEquals("1:k", manager.loadBinaryKey())
    }

    @Test
    fun issueCardActivatesNewPortalCard() {
        manager.issueCard()
        // Issuing is set within the call itself, before the looper runs the request.
        assertEquals(CardState.Issuing, manager.cardState.value)
        await<CardState.Active>()
        // Portal creates badge "1" as active with code "1:<uuid>", and that code becomes the
        // stored key.
        assertEquals(portal.badges.single()["invitationCode"], manager.loadBinaryKey())
        portal.failing = true
        manager.issueCard()
        await<CardState.IssueFailed>()
    }

    @Test
    fun activateCardManuallyActivatesCachedBadge() {
        checkWith<CardState.InactiveWithoutCard>("inactive")
        // Takes badge "1" from the cache that the last check filled; Portal's activate sets it to
        // active, and the check that follows gives Active.
        manager.activateCardManually()
        await<CardState.Active>()
        assertEquals("active", portal.badges[0]["state"])
        assertTrue(requests().any { it.endsWith("/badges/1/activate?manual=true") })
    }

    @Test
    fun revokeCardDeletesBadgeAndKey() {
        manager.saveBinaryKey("1:k")
        checkWith<CardState.Active>("active")
        manager.revokeCard()
        // Deleting badge 1 leaves the portal empty, so the follow-up check ends in
        // ReadyToGenerate.
        await<CardState.ReadyToGenerate>()
        assertTrue(portal.badges.isEmpty())
        assertNull(manager.loadBinaryKey())
    }

    @Test
    fun cachedBadgesStandInWhenPortalFails() {
        manager.saveBinaryKey("1:k")
        checkWith<CardState.Activating>("activating")
        portal.failing = true
        // The portal now fails and holds nothing, yet the cached activating badge keeps the state
        // at Activating.
        checkWith<CardState.Activating>(null)
        manager.removeBadgesCache()
        // With the cache gone as well, a failed check finds no badge and ends in ReadyToGenerate.
        checkWith<CardState.ReadyToGenerate>(null)
        manager.saveIgnoredCard(listOf("7"))
        val ignored = SharryAccess.getSharedPreferences().getStringSet(manager.cardProvider.storageKey() + "_ignored", null)
        assertEquals(setOf("7"), ignored)
    }

    @Test
    fun binaryKeyIsKeptPerUserWithProviderFallback() {
        manager.saveBinaryKey("mine")
        // Writes the provider-wide key directly, beside u1's own key.
        SharryAccess.getSharedPreferences().edit().putString(manager.cardProvider.storageKey(), "inherited").commit()
        // u1's own key wins; u2 has none, so it falls back to the provider key; with no user the
        // result is null. For u1, removing then clears both keys.
        assertEquals("mine", manager.loadBinaryKey())
        SharryAccess.setUserUuidCallback { "u2" }
        assertEquals("inherited", manager.loadBinaryKey())
        SharryAccess.setUserUuidCallback { null }
        assertNull(manager.loadBinaryKey())
        SharryAccess.setUserUuidCallback { "u1" }
        manager.removeBinaryKey()
        assertNull(manager.loadBinaryKey())
    }

    @Test
    fun openDoorPutsStoredKeyInSdkAndScans() {
        manager.saveBinaryKey("1:k")
        // The SDK starts with another key, so the assertion shows that openDoorManually replaced
        // it with the stored one.
        sdk.card = DigitalKey("2:other")
        manager.openDoorManually()
        assertEquals(DigitalKey("1:k"), sdk.card)
        assertTrue(sdk.scanning)
        manager.destroy()
        assertFalse(sdk.scanning)
    }

    @Test
    fun unregisterEndpointClearsKeyAndCard() {
        manager.saveBinaryKey("1:k")
        manager.openDoorManually()
        // These are checked without awaiting, so the key, the card, scanning and the state all
        // change within the call.
        manager.unregisterEndpoint()
        assertNull(manager.loadBinaryKey())
        assertNull(sdk.card)
        assertFalse(sdk.scanning)
        assertEquals(CardState.ReadyToGenerate, manager.cardState.value)
    }

    @Test
    fun resumeAndRefreshCheckCardAgain() {
        // Both only call checkCard, so with no badges each ends in ReadyToGenerate.
        for (action in listOf(manager::resumeAccess, manager::refreshSdkCards)) {
            manager.cardState.value = CardState.Initial
            action()
            await<CardState.ReadyToGenerate>()
        }
    }

    @Test
    fun supportsNfcFollowsDeviceFeature() {
        val app = RuntimeEnvironment.getApplication()
        // Robolectric's package manager reports no NFC until the shadow adds the feature.
        assertFalse(manager.supportsNfc(app))
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        assertTrue(manager.supportsNfc(app))
    }
}
