/*
 * Maps stored string ids to storage choices. fromId returns null for an unknown id or a null one.
 */
package io.github.obberel.recompa.data

enum class StorageChoice(
    val id: String,
) {
    INTERNAL("internal"),
    SD("sd"),
    ;

    companion object {
        fun fromId(id: String?): StorageChoice? = entries.firstOrNull { it.id == id }
    }
}
