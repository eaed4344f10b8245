package io.fenteno.models.privacy

/**
 * The session attributes the SDK keeps on its own, by their storage key.
 */
enum class BuiltInAttribute(val key: String) {
    CURRENT_SESSION_AT("currentSessionAt"),
    LAST_APP_SESSION_AT("lastAppSessionAt"),
    NUMBER_OF_APP_SESSIONS("numberOfAppSessions"),
    CONSECUTIVE_DAYS_OPENED("consecutiveDaysOpened"),
}
