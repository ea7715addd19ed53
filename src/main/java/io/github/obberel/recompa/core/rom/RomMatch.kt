package io.github.obberel.recompa.core.rom

import io.github.obberel.recompa.core.catalog.AcceptedFile
import java.io.File

/** Result of classifying a candidate ROM image against the catalog. */
sealed interface RomMatch {
    /** The candidate archive couldn't be read. */
    data object BadArchive : RomMatch

    /** A cataloged, accepted version; [convertedFrom] is the original byte order if it was converted. */
    data class Accepted(
        val accepted: AcceptedFile,
        val file: File,
        val fileName: String,
        val convertedFrom: N64ByteOrder?,
    ) : RomMatch

    /** An image that isn't the requested version. */
    data class WrongVersion(
        val sha1: String,
    ) : RomMatch

    /** A candidate that couldn't be identified or verified. */
    data class Unverifiable(
        val sha1: String,
        val file: File,
        val fileName: String,
    ) : RomMatch
}
