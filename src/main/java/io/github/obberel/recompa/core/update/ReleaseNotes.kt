package io.github.obberel.recompa.core.update

object ReleaseNotes {

    /** Marks where the app's own part of a notes page ends. */
    const val APP_END = "<!-- app-end"

    private val fileName = Regex("""(\d+(?:\.\d+)*)(\.[A-Za-z-]+)?\.md""")

    /** Versions that have a notes page here, newest first. [files] are asset names. */
    fun versions(files: Collection<String>): List<String> =
        files.mapNotNull { fileName.matchEntire(it)?.takeIf { m -> m.groupValues[2].isEmpty() }?.groupValues?.get(1) }
            .distinct()
            .sortedWith { a, b ->
                when {
                    AppReleases.isNewer(a, b) -> -1
                    AppReleases.isNewer(b, a) -> 1
                    else -> 0
                }
            }

    /** Picks the page for [version] in [language], falling back to the base page. */
    fun fileFor(files: Collection<String>, version: String, language: String): String? {
        val localized = "$version.$language" + ".md"
        return if (localized in files) localized else (version + ".md").takeIf { it in files }
    }

    /** The version whose notes should cover [versionName] right now, or null to show nothing. */
    fun versionFor(files: Collection<String>, versionName: String, nightly: Boolean): String? {
        val known = versions(files)
        if (nightly) return known.firstOrNull()
        val exact = versionName.removePrefix("v").substringBefore('-')
        return exact.takeIf { it in known }
    }

    /** Whether to pop the sheet: only for a page not yet seen, and not on first install. */
    fun shouldShow(version: String?, seen: String?, freshInstall: Boolean): Boolean =
        version != null && version != seen && (seen != null || !freshInstall)

    fun parse(markdown: String): List<NotesBlock> {
        val blocks = mutableListOf<NotesBlock>()
        val text = StringBuilder()
        var isBullet = false
        fun flush() {
            val line = text.toString().trim()
            if (line.isNotEmpty()) blocks += if (isBullet) NotesBlock.Bullet(inline(line)) else NotesBlock.Paragraph(inline(line))
            text.clear()
            isBullet = false
        }
        markdown.replace("\r\n", "\n")
            .substringBefore(APP_END)            // keep only the Recompa-specific part
            .replace(Regex("<!--.*?-->", RegexOption.DOT_MATCHES_ALL), "")
            .lines()
            .forEach { raw ->
                val line = raw.trim()
                when {
                    line.isEmpty() -> flush()
                    line.startsWith("#") -> {
                        flush()
                        val title = line.trimStart('#').trim()
                        if (title.isNotEmpty() && !line.startsWith("# ")) blocks += NotesBlock.Heading(inline(title))
                    }
                    line.startsWith("- ") || line.startsWith("* ") -> {
                        flush()
                        isBullet = true
                        text.append(line.drop(2).trim())
                    }
                    else -> if (text.isNotEmpty()) text.append(' ').append(line) else text.append(line)
                }
            }
        flush()
        return blocks
    }

    private val markup = Regex("""\*\*(.+?)\*\*|`(.+?)`|\[(.+?)]\((\S+?)\)""")

    fun inline(text: String): List<Inline> {
        val runs = mutableListOf<Inline>()
        var index = 0
        markup.findAll(text).forEach { m ->
            if (m.range.first > index) runs += Inline(text.substring(index, m.range.first))
            val (bold, code, label, href) = m.destructured
            runs += when {
                bold.isNotEmpty() -> Inline(bold, bold = true)
                code.isNotEmpty() -> Inline(code, code = true)
                else -> Inline(label, url = href)
            }
            index = m.range.last + 1
        }
        if (index < text.length) runs += Inline(text.substring(index))
        return runs
    }
}
