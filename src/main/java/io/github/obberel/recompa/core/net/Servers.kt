package io.github.obberel.recompa.core.net

/**
 * Server identity — Recompa's endpoints are named by the *role* they serve.
 *
 * Every role carries an ordered fallback list (see [FACTORY]); [merged] combines
 * stored overrides with such a list into one ordered, deduplicated list.
 */
object Servers {
    const val CATALOG = "catalog"
    const val FILES = "files"
    const val FEEDBACK = "feedback"

    /** All server kinds, in a stable order. */
    val KINDS: List<String> = listOf(CATALOG, FILES, FEEDBACK)

    /** Built-in ordered fallbacks per role. */
    private val FACTORY: Map<String, List<String>> = mapOf(
        CATALOG to listOf(
            "https://main.example/index.json",
            "https://files.main.example/index.json",
            "https://web-mirror.example/files/index.json",
        ),
        FILES to listOf(
            "https://files.main.example/",
            "https://main.example/files/",
            "https://web-mirror.example/files/",
        ),
        FEEDBACK to listOf(
            "https://feedback.main.example",
            "https://dl.main.example",
            "https://feedback-mirror.example",
        ),
    )

    /** The built-in fallback list for [kind] (empty for an unknown kind). */
    fun factory(kind: String): List<String> = FACTORY[kind].orEmpty()

    /**
     * The ordered, deduplicated server list: starts with the [stored] overrides
     * (in the order given) and then appends any [factory] entries not already
     * present. Entries are trimmed, non-https ones dropped, and trailing slashes
     * removed.
     */
    fun merged(stored: List<String>? = null, factory: List<String>): List<String> {
        val out = LinkedHashSet<String>()
        for (raw in stored.orEmpty() + factory) {
            val entry = raw.trim()
            if (!HTTPS.matches(entry)) continue
            out.add(entry.trimEnd('/'))
        }
        return out.toList()
    }

    /** Joins a server [base] with a path [name] — exactly one separating '/'. */
    fun url(base: String, name: String): String = "${base.trimEnd('/')}/${name.trimStart('/')}"

    private val HTTPS = Regex("""^https://\S+$""")
}
