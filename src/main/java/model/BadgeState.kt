package model

/** A badge's state as the portal sends it. */
enum class BadgeState { active, activating, inactive, deactivating, deactivated }
