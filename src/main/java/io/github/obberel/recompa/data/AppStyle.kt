package io.github.obberel.recompa.data

/**
 * The home layouts on offer. [id] is what gets persisted, so keep it stable even if
 * the display name changes.
 */
enum class AppStyle(val id: String) {
    CLASSIC("classic"),
    SHELVES("shelves"),
    LIST("list"),
    ARCADE("arcade"),
    MOSAIC("mosaic"),
    SHOWCASE("showcase");

    companion object {
        /** Unknown or missing ids fall back to [CLASSIC] rather than failing. */
        fun fromId(id: String?): AppStyle = entries.firstOrNull { it.id == id } ?: CLASSIC
    }
}
