/*
 * Maps each ROM byte order to the file extension string it carries.
 */
package io.github.obberel.recompa.core.rom

enum class N64ByteOrder(val extension: String) {
    BIG_ENDIAN("z64"),
    BYTE_SWAPPED("v64"),
    LITTLE_ENDIAN("n64"),
}
