/*
 * Enumerates the picture symbols a step can carry, each with a fixed Swedish label for display;
 * every label is distinct.
 */
package se.ixdera.app.model

enum class Pictogram(
    val label: String,
) {
    TOILET("Toalett"),
    TV("TV"),
    CLOTHES("Kläder"),
    BREAKFAST("Frukost"),
    TEETH("Tänder"),
    BAG("Väska"),
    SCHOOL("Skola"),
    SNACK("Mellanmål"),
    COMPUTER("Dator"),
    CHOICE("Val"),
    BED("Sova"),
    HOME("Hemma"),
    MEAL("Måltid"),
    WALK("Promenad"),
    CALENDAR("Plan"),
    PLAY("Fritid"),
}
