/*
 * The badge-carrying classes mirror the portal's badge states and hold the SDK card beside the
 * badge. The objects mark states with no badge to show, such as Initial before a check, or
 * ReadyToGenerate when the portal holds no badge.
 */
package model

import com.mitanix.library_access.data.json.response.BadgeDataJson

/** The user's access card as the screens show it; card is the SDK's mapped card, if any. */
sealed class CardState {
    data object Initial : CardState()
    data object Issuing : CardState()
    data object IssueFailed : CardState()
    data object ReadyToGenerate : CardState()
    data object InactiveWithoutCard : CardState()
    data object ActiveOnAnotherDevice : CardState()
    data object Revoked : CardState()
    data class Active(val card: Any?, val badge: BadgeDataJson) : CardState()
    data class Activating(val card: Any?, val badge: BadgeDataJson) : CardState()
    data class Inactive(val card: Any?, val badge: BadgeDataJson) : CardState()
    data class Deactivating(val card: Any?, val badge: BadgeDataJson) : CardState()
}
