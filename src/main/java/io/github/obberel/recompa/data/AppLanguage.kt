package io.github.obberel.recompa.data

import android.app.Activity
import android.app.LocaleManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList
import java.util.Locale

/**
 * The user's chosen app language. A tag in [supported], or [DEFAULT] to follow the
 * device. Stored where it belongs: LocaleManager on Android 13+, a preference on
 * anything older, where [wrap] applies it and the activity recreates.
 */
object AppLanguage {

    /** Empty follows the system locale. */
    const val DEFAULT = ""

    // Shown in their own tongue, like any language picker.
    val supported: Map<String, String> = linkedMapOf(
        DEFAULT to "English",
        "es" to "Español",
        "fr" to "Français",
        "pt" to "Português",
        "de" to "Deutsch",
    )

    private const val KEY = "language"

    fun current(context: Context): String {
        val stored = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.getSystemService(LocaleManager::class.java).applicationLocales.get(0)?.language
        } else {
            prefs(context).getString(KEY, null)
        }
        return stored?.takeIf { it in supported } ?: DEFAULT
    }

    /** Applies [language] and recreates the activity so every string picks it up. */
    fun set(activity: Activity, language: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.getSystemService(LocaleManager::class.java)
                .applicationLocales =
                LocaleList.forLanguageTags(language)
            return // from 33 on the system recreates the activity itself
        }
        prefs(activity).edit().putString(KEY, language).apply()
        activity.recreate()
    }

    /** Pre-33 has no per-app locale, so the saved one is applied at the context instead. */
    fun wrap(base: Context): Context {
        // The default follows the system locale, which base already carries.
        if (current(base) == DEFAULT) return base
        val configuration = Configuration(base.resources.configuration)
        configuration.setLocales(LocaleList(Locale.forLanguageTag(current(base))))
        return base.createConfigurationContext(configuration)
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences("language", Context.MODE_PRIVATE)
}
