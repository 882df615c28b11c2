/*
 * Bundles the list of routines with the notifications-enabled flag.
 */
package se.ixdera.app.model

data class AppState(
    val routines: List<Routine>,
    val notificationsEnabled: Boolean,
)
