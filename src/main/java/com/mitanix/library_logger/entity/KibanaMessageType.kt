/*
 * Fixed descriptions for access-card log entries; SharryAccess.logAction prints message between
 * the provider and the caller's own text. Instances compare by identity, since this is not a data
 * class.
 */
package com.mitanix.library_logger.entity

class KibanaMessageType(val message: String) {
    companion object {
        val AccessCardIsBeingActivating = KibanaMessageType("Access card is being activated")
        val AccessCardIsNotActive = KibanaMessageType("Access card is not active")
        val AccessCardIsBeingDeactivating = KibanaMessageType("Access card is being deactivated")
        val AccessCardIsDeactivated = KibanaMessageType("Access card is deactivated")
        val AccessReadyToGenerateCard = KibanaMessageType("Access card can be generated")
        val AccessCardIsAtAnotherDevice = KibanaMessageType("Access card is on another device")
    }
}
