package io.github.obberel.recompa.core.catalog

object PortSuggestion {
    private val url = Regex(
        """^(?:https?://)?(?:www\.)?github\.com/([\w.-]+)/([\w.-]+)""",
        RegexOption.IGNORE_CASE,
    )
    private val short = Regex("""^([\w.-]+)/([\w.-]+)$""")

    /** Extrae "owner/repo" de una URL de GitHub o de un nombre corto. */
    fun repoFromUrl(text: String): String? {
        val clean = text.trim().removeSuffix("/").removeSuffix(".git")
        // A GitHub URL may carry extra path after the repo. The short form must be the whole text.
        val match = url.find(clean) ?: short.matchEntire(clean) ?: return null
        val (owner, name) = match.destructured
        // With extra path after the repo, the name can still end in ".git" here.
        return "$owner/${name.removeSuffix(".git")}"
    }

    /** Is there already a port that lists this repository? (avoids suggesting duplicates) */
    fun portWithRepo(repo: String, ports: List<Port>): Port? =
        ports.find { port -> port.forks.any { it.repo.equals(repo, ignoreCase = true) } }
}
