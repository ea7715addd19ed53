package io.github.obberel.recompa.install

import android.content.Context
import android.content.SharedPreferences

/**
 * Small SharedPreferences store mapping "PortId@repo" -> installed package/tag/repo.
 *
 * Installs are keyed per FORK (port + repo), so two variants of the same app coexist without
 * clobbering one another. Older single-record entries (plain port id) are still read as a fallback
 * when their repo matches, and are dropped once a record for that port is written.
 */
internal class InstallRecords(context: Context) {
    private val prefs = context.getSharedPreferences("install_records", Context.MODE_PRIVATE)

    /**
     * A legacy record is used only when its repo equals [repo]. One saved without a repo reads as
     * empty and so never matches a non-empty repo.
     */
    fun get(portId: String, repo: String): InstallRecord? =
        read(key(portId, repo)) ?: legacy(portId)?.takeIf { it.repo == repo }

    /** The pre-per-fork single record for [portId] (plain key), if any. */
    fun legacy(portId: String): InstallRecord? = read(portId)

    fun put(portId: String, record: InstallRecord) {
        // A package is at most one variant of a port. Drop any stale record of the SAME package
        // under another repo key, so one installed artifact never shows up as two variants.
        prefs.all
            .filter { (k, v) -> k.startsWith("$portId@") && k.endsWith(".package") && v == record.packageName }
            .keys.map { k -> k.removeSuffix(".package") }
            .forEach(::delete)
        // Written before the legacy check. The bare record is then dropped if it has the same
        // repo, no repo, or the same package.
        write(key(portId, record.repo), record)
        // Once the fork has been recorded under its repo key, the bare-port legacy record is
        // superseded — drop it.
        legacy(portId)?.let { old -> if (old.repo == record.repo || old.repo.isEmpty() || old.packageName == record.packageName) delete(portId) }
    }

    fun remove(portId: String, repo: String) {
        delete(key(portId, repo))
        // Only clear the legacy bucket on removal when it belongs to the same fork (or predates
        // repo tracking), so uninstalling one variant doesn't erase another's record.
        legacy(portId)?.let { old -> if (old.repo == repo || old.repo.isEmpty()) delete(portId) }
    }

    /**
     * Keys are only ever built here, never parsed back into port and repo.
     */
    private fun key(portId: String, repo: String) = "$portId@$repo"

    /**
     * A record exists only when its ".package" key does. Missing tag or repo read as empty, and
     * missing flags read as false.
     */
    private fun read(key: String): InstallRecord? {
        val pkg = prefs.getString("$key.package", null) ?: return null
        return InstallRecord(
            packageName = pkg,
            tag = prefs.getString("$key.tag", null) ?: "",
            repo = prefs.getString("$key.repo", null) ?: "",
            held = prefs.getBoolean("$key.held", false),
            linked = prefs.getBoolean("$key.linked", false),
        )
    }

    /**
     * One edit for all five keys. delete removes exactly the same five suffixes.
     */
    private fun write(key: String, record: InstallRecord) {
        prefs.edit()
            .putString("$key.package", record.packageName)
            .putString("$key.tag", record.tag)
            .putString("$key.repo", record.repo)
            .putBoolean("$key.held", record.held)
            .putBoolean("$key.linked", record.linked)
            .apply()
    }

    private fun delete(key: String) {
        prefs.edit()
            .remove("$key.package")
            .remove("$key.tag")
            .remove("$key.repo")
            .remove("$key.held")
            .remove("$key.linked")
            .apply()
    }
}
