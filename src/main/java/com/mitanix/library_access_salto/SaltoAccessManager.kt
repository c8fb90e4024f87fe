/*
 * Connects a backend badge service and an SDK wrapper for one card provider, and publishes the
 * resulting card status through a LiveData that observers read. initAccess starts the SDK,
 * registers any stored binary key and then runs checkCard. checkCard takes the SDK-card path when
 * a key is stored and the no-SDK path otherwise. handleSdkCard and handleNoSdkCard map the backend
 * badge state to a CardState, and some branches start follow-up calls that loop back into
 * checkCard. The binary key is kept in shared preferences under a provider-and-user entry, so a
 * missing user id blocks saving, loading and removing it.
 */
package com.mitanix.library_access_salto

import access.AccessManager
import access.CardApiService
import sdk.SaltoSdkManager

import android.app.Activity
import android.content.Context

import androidx.core.content.edit
import androidx.lifecycle.MutableLiveData

import com.mitanix.library_access.SharryAccess
import com.mitanix.library_access.data.json.response.BadgeDataJson
import com.mitanix.library_logger.entity.KibanaMessageType

import coroutines.CoroutineLauncher
import key.DigitalKey
import logging.LogLevel
import ui.ActivityHolder

import model.BadgeState
import model.CardProvider
import model.CardState

/**
 * As a Kotlin object this is a single process-wide instance, so cardState and the lazily built
 * sdkManager are shared by every caller.
 */
object SaltoAccessManager : AccessManager<DigitalKey> {

    /**
     * Starts at Initial; LiveData's setValue must run on the main thread, so every write below
     * depends on its caller or callback running there.
     */
    override val cardState: MutableLiveData<CardState> = MutableLiveData<CardState>(CardState.Initial)
    override val cardProvider: CardProvider = CardProvider.salto

    /**
     * The activity is only handed to ActivityHolder; this object keeps no reference to it.
     */
    override fun setPreferredActivity(activity: Activity) {
        ActivityHolder.setActivity(activity)
    }

    override fun supportsNfc(context: Context): Boolean {
        return super.supportsNfc(context)
    }

    val isSdkInitialized: Boolean
        get() = true

    val isScanning: Boolean
        get() = true

    /**
     * Registration waits for the SDK's initialize callback, and checkCard runs only after
     * registerKey reports back; with no stored key, nothing is registered and no check starts
     * here.
     */
    override fun initAccess() {
        sdkManager.initialize {
            loadBinaryKey()?.let { binaryKey ->
                sdkManager.registerKey(binaryKey) { this.checkCard() }
            }
        }
    }

    override fun destroy() {
        stopScanning()
    }

    override fun resumeAccess() {
        super.resumeAccess()
    }

    /**
     * For example, with a stored key "abc" and no card in the SDK, a new DigitalKey("abc") is
     * checked with a null key; return@launch keeps the no-SDK path from also running.
     */
    override fun checkCard() {
        CoroutineLauncher.launch {
            this.loadBinaryKey()?.let { binaryKey ->
                this.checkWhenIsSdkCard(
                    sdkManager.currentCard() ?: DigitalKey(binaryKey),
                    null
                )
                return@launch
            }
            this.checkWhenIsNotSdkCard()
        }
    }

    override fun issueCard() {
        // Issuing is published before the coroutine starts, so observers see progress at once.
        cardState.value = CardState.Issuing
        CoroutineLauncher.launch {
            // On success the invitation code becomes the stored binary key and a fresh check
            // follows; on failure the state becomes IssueFailed.
            CardApiService.generateCard(
                cardProvider,
                CardApiService.CardType.VIRTUAL,
                { invitationCode -> activateInvitationCode(invitationCode) },
                { cardState.value = CardState.IssueFailed }
            )
        }
    }

    override fun checkWhenIsSdkCard(card: DigitalKey, key: String?) {
        super.checkWhenIsSdkCard(card, key)
    }

    override fun handleSdkCard(card: DigitalKey, cardApi: BadgeDataJson?) {

        // Any invitation code from the API overwrites the stored key before branching, so later
        // loads use the newest one.
        cardApi?.getInvitationCode()?.let { iCode ->
            saveBinaryKey(iCode)
        }

        // A null badge or any state not listed below falls to the else branch and yields
        // ReadyToGenerate.
        when (cardApi?.getState()) {

            BadgeState.active -> {
                SharryAccess.logAction(
                    cardProvider, LogLevel.INFO,
                    KibanaMessageType("Access card is active"),
                    "Check badges | card in SDK, received card from API, card state ACTIVE"
                )
                cardState.setValue(
                    CardState.Active(
                        this.sdkManager.mapCard(card),
                        cardApi
                    )
                )
                // The SDK key is activated only after Active is published, and only when the card
                // has a key id.
                card.keyId()?.let {
                    this.sdkManager.activateKey(it)
                }
            }

            BadgeState.activating -> {
                SharryAccess.logAction(
                    cardProvider, LogLevel.WARNING,
                    KibanaMessageType.AccessCardIsBeingActivating,
                    "Check badges | card in SDK, received card from API, card state ACTIVATING"
                )
                cardState.setValue(
                    CardState.Activating(
                        this.sdkManager.mapCard(card),
                        cardApi
                    )
                )
            }

            BadgeState.inactive -> {
                SharryAccess.logAction(
                    cardProvider, LogLevel.ERROR,
                    KibanaMessageType.AccessCardIsNotActive,
                    "Check badges | card in SDK, received card from API, card state INACTIVE"
                )
                // Activation is requested with false as the third argument; success re-runs
                // checkCard and failure is ignored.
                CardApiService.activateCard(cardProvider, cardApi.getId(), false,
                    onSuccess = {
                        checkCard()
                    },
                    onFailed = {}
                )
                cardState.setValue(
                    CardState.Inactive(
                        this.sdkManager.mapCard(card),
                        cardApi
                    )
                )
                // After Inactive is published, the card is removed from the SDK.
                this.sdkManager.removeCard()
            }

            BadgeState.deactivating -> {
                SharryAccess.logAction(
                    cardProvider, LogLevel.WARNING,
                    KibanaMessageType.AccessCardIsBeingDeactivating,
                    "Check badges | card in SDK, received card from API, card state DEACTIVATING"
                )
                cardState.setValue(
                    CardState.Deactivating(
                        this.sdkManager.mapCard(card),
                        cardApi
                    )
                )
            }

            BadgeState.deactivated -> {
                SharryAccess.logAction(
                    cardProvider, LogLevel.WARNING,
                    KibanaMessageType.AccessCardIsDeactivated,
                    "Check badges | card in SDK, received card from API, card state REVOKED"
                )
                cardState.value = CardState.Revoked
                // After the deletion callback, checkCard runs again to find the next state.
                CardApiService.deleteCard(cardProvider, cardApi.getId()) {
                    this.checkCard()
                }
            }

            else -> {
                SharryAccess.logAction(
                    cardProvider, LogLevel.INFO,
                    KibanaMessageType.AccessReadyToGenerateCard,
                    "Check badges | card in SDK, card not received, card state UNKNOWN STATE"
                )
                cardState.value = CardState.ReadyToGenerate
            }
        }
    }

    override fun checkWhenIsNotSdkCard() {
        super.checkWhenIsNotSdkCard()
    }

    /**
     * No SDK card exists on this path, so the states built here carry null instead of a mapped
     * card.
     */
    override fun handleNoSdkCard(cardApi: BadgeDataJson?) {

        when (cardApi?.getState()) {

            // Only the state is set here, with no log entry and no API call.
            BadgeState.inactive -> {
                cardState.value = CardState.InactiveWithoutCard
            }

            BadgeState.activating -> {
                SharryAccess.logAction(
                    cardProvider, LogLevel.WARNING,
                    KibanaMessageType.AccessCardIsBeingActivating,
                    "Check badges | no card in SDK, received card from API, card state ACTIVATING"
                )
                cardState.setValue(CardState.Activating(
                    null,
                    cardApi
                ))
            }

            BadgeState.active -> {
                SharryAccess.logAction(
                    cardProvider, LogLevel.INFO,
                    KibanaMessageType.AccessCardIsAtAnotherDevice,
                    "Check badges | no card in SDK, received card from API, card state ACTIVE"
                )
                // If the API supplies an invitation code, it is stored and checkCard is re-run,
                // which then takes the SDK path when the key can be loaded back; without a code
                // the card is reported as active on another device.
                cardApi.getInvitationCode()?.let {
                    activateInvitationCode(it)
                } ?: cardState.setValue(CardState.ActiveOnAnotherDevice)
            }

            BadgeState.deactivating -> {
                SharryAccess.logAction(
                    cardProvider, LogLevel.WARNING,
                    KibanaMessageType.AccessCardIsBeingDeactivating,
                    "Check badges | no card in SDK, received card from API, card state DEACTIVATING"
                )
                cardState.setValue(CardState.Deactivating(
                    null,
                    cardApi
                ))
            }

            BadgeState.deactivated -> {
                SharryAccess.logAction(
                    cardProvider, LogLevel.WARNING,
                    KibanaMessageType.AccessCardIsDeactivated,
                    "Check badges | no card in SDK, received card from API, card state REVOKED"
                )
                cardState.value = CardState.Revoked
                // As in the SDK path, the badge is deleted and then the check is repeated.
                CardApiService.deleteCard(cardProvider, cardApi.getId()) {
                    this.checkCard()
                }
            }

            else -> {
                SharryAccess.logAction(
                    cardProvider, LogLevel.INFO,
                    KibanaMessageType.AccessReadyToGenerateCard,
                    "Check badges | no card in SDK, received card from API, card state UNKNOWN STATE"
                )
                cardState.value = CardState.ReadyToGenerate
                // The SDK is also asked to prepare a card once generation becomes possible.
                this.sdkManager.prepareCard()
            }
        }
    }

    override fun tryToLoadCardFromCache(card: DigitalKey, key: String?) {
        super.tryToLoadCardFromCache(card, key)
    }

    override fun activateCardManually() {
        super.activateCardManually()
    }

    override fun unregisterEndpoint() {
        // All cleanup waits for the unregister callback; the key is removed, the state reset and
        // scanning stopped, in that order.
        sdkManager.unregister {
            removeBinaryKey()
            cardState.value = CardState.ReadyToGenerate
            stopScanning()
        }
    }

    override fun refreshSdkCards() {
        super.refreshSdkCards()
    }

    override fun openDoorManually() {
        // When no key is stored, the SDK is left unchanged before the base open runs.
        val loadKey = this.loadBinaryKey()
        // Add the stored key to the SDK unless the current card already matches it
        if (loadKey != null)
            this.sdkManager.currentCard()?.let {
                // A non-null result from matching means the current card already holds this key,
                // so no duplicate is added.
                if (it.matching(DigitalKey(loadKey)) == null) {
                    this.sdkManager.addCard(DigitalKey(loadKey))
                }
            } ?: run {
                this.sdkManager.addCard(DigitalKey(loadKey))
            }
        super.openDoorManually()
    }

    override fun saveBadgesCache(list: List<BadgeDataJson>) {
        super.saveBadgesCache(list)
    }

    override fun saveIgnoredCard(list: List<String>) {
        super.saveIgnoredCard(list)
    }

    override fun loadBadgesCache() = super.loadBadgesCache()

    override fun removeBadgesCache() {
        super.removeBadgesCache()
    }

    /**
     * The invitation code is stored as the binary key itself, and the following check decides the
     * resulting state.
     */
    internal fun activateInvitationCode(invitationCode: String) {
        this.saveBinaryKey(invitationCode)
        this.checkCard()
    }

    override fun revokeCard() {
        super.revokeCard()
    }

    // Binary keys are stored per card provider and user
    fun saveBinaryKey(newBinaryKey: String) {
        // With a null user id nothing is written and no error is raised.
        SharryAccess.getUserUuidCallback().invoke()?.let {
            SharryAccess.getSharedPreferences().edit {
                putString("${cardProvider.storageKey()}/$it", newBinaryKey)
            }
        }
    }

    /**
     * The base removal runs first, then the provider-and-user entry is deleted, so both stores are
     * cleared.
     */
    override fun removeBinaryKey() {
        super.removeBinaryKey()
        SharryAccess.getUserUuidCallback().invoke()?.let {
            SharryAccess.getSharedPreferences().edit {
                remove("${cardProvider.storageKey()}/$it")
            }
        }
    }

    override fun loadBinaryKey(): String? {
        // Lookup order: the provider-and-user entry first, then the base loader; a null user id
        // returns null without consulting the base.
        SharryAccess.getUserUuidCallback().invoke()?.let {
            // The entry name joins the provider's storage key and the user id with a slash, e.g.
            // storage key P and user U give "P/U".
            val binaryKey = SharryAccess.getSharedPreferences().getString("${cardProvider.storageKey()}/$it", null)
            return binaryKey ?: super.loadBinaryKey()
        }
        return null
    }

    override fun stopScanning() {
        // Scanning is stopped on the SDK wrapper; destroy and unregisterEndpoint both end here.
        sdkManager.stopScanning()
    }

    /**
     * Built on first access, so the SDK wrapper is created only when a method first uses it.
     */
    override val sdkManager: SaltoSdkManager by lazy { SaltoSdkManager() }
}
