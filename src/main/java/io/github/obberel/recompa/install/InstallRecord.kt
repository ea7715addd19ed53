package io.github.obberel.recompa.install

/** What we installed for a port: which package, from which release tag, from which repo, whether
 * it's HELD back from updates and whether it's linked. [repo] tells which fork the install came
 * from. */
data class InstallRecord(
    val packageName: String,
    val tag: String,
    val repo: String,
    val held: Boolean = false,
    val linked: Boolean = false,
)
