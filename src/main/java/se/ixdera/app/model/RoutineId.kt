/*
 * Wraps a routine's string key; the companion holds the two built-in ids.
 */
package se.ixdera.app.model

@JvmInline
value class RoutineId(val value: String) {
    companion object {
        val MORNING = RoutineId("MORNING")
        val AFTER_SCHOOL = RoutineId("AFTER_SCHOOL")
    }
}
