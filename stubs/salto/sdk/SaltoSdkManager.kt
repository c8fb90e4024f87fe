// Stand-in for the lock maker's mobile-key SDK, which drives door locks over Bluetooth/NFC and
// which no registry serves: it keeps the SDK's cards and scanning in memory.
package sdk

import key.DigitalKey

class SaltoSdkManager : SdkManager {
    var initialized = false
    var card: DigitalKey? = null
    var activeKeyId: String? = null
    var prepared = false
    var scanning = false

    fun initialize(onDone: () -> Unit) {
        initialized = true
        onDone()
    }

    fun registerKey(binaryKey: String, onDone: () -> Unit) {
        card = DigitalKey(binaryKey)
        onDone()
    }

    fun currentCard() = card

    fun mapCard(card: DigitalKey) = card.keyId()

    fun activateKey(keyId: String) {
        activeKeyId = keyId
    }

    fun addCard(card: DigitalKey) {
        this.card = card
    }

    fun removeCard() {
        card = null
        activeKeyId = null
    }

    fun prepareCard() {
        prepared = true
    }

    fun unregister(onDone: () -> Unit) {
        removeCard()
        prepared = false
        onDone()
    }

    /** Scans for a lock only with a card to open it with. */
    override fun startScanning() {
        scanning = card != null
    }

    fun stopScanning() {
        scanning = false
    }
}
