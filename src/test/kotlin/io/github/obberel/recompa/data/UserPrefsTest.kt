/*
 * Checks that UserPrefs persists its settings across instances: server lists and their merge with
 * the factory ones, favourites and their merges, version ping stamps, and per-port storage
 * overrides.
 */
package io.github.obberel.recompa.data

import io.github.obberel.recompa.core.net.Servers
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UserPrefsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun storedServersComeBeforeTheFactoryOnesWithTheCatalogFeedbackUrlFirst() {
        val prefs = UserPrefs(app)
        // Factory URLs with trailing slashes trimmed, the form that servers returns.
        val factory = Servers.factory(Servers.FEEDBACK).map { it.trimEnd('/') }
        assertEquals(factory, prefs.servers(Servers.FEEDBACK))
        // The trailing slash on mine.example is trimmed, and feedbackUrl is set to come before
        // every other feedback server.
        prefs.saveServers(mapOf(Servers.FEEDBACK to listOf("https://mine.example/", factory[1]), Servers.FILES to listOf("https://f.example")),
            feedbackUrl = "https://catalog.example")
        // An empty list keeps what was stored.
        prefs.saveServers(mapOf(Servers.FILES to emptyList()))
        // The catalog URL comes first, then the stored list, then the factory entries not already
        // listed, in factory order. factory[1] is not repeated, and a fresh instance proves the
        // list was stored.
        assertEquals(listOf("https://catalog.example", "https://mine.example", factory[1], factory[0], factory[2]), UserPrefs(app).servers(Servers.FEEDBACK))
        assertEquals("https://f.example", prefs.servers(Servers.FILES).first())
    }

    @Test fun favoritesToggleFollowMergesAndPersist() {
        val prefs = UserPrefs(app)
        // a is toggled twice, so it ends up removed.
        listOf("a", "b", "c", "a").forEach(prefs::toggleFavorite)
        assertEquals(setOf("b", "c"), prefs.favorites.value)
        // Each favourite follows one merge step: b and c both become m and collapse into one
        // entry, and m is not followed on to z.
        prefs.followMerges(mapOf("b" to "m", "c" to "m", "m" to "z"))
        assertEquals(setOf("m"), prefs.favorites.value)
        assertEquals(setOf("m"), UserPrefs(app).favorites.value)
    }

    @Test fun aVersionPingStampsTheAttemptAndOnlyASuccessStampsTheSuccess() {
        val prefs = UserPrefs(app)
        val day = LocalDate.of(2026, 3, 1)
        // A sent ping stamps both the attempt and the success; the unsent ping four days later
        // moves only the attempt.
        prefs.recordVersionPing(day, sent = true)
        prefs.recordVersionPing(day.plusDays(4), sent = false)
        val again = UserPrefs(app)
        assertEquals(day, again.lastVersionPingSuccess())
        assertEquals(day.plusDays(4), again.lastVersionPingAttempt())
    }

    @Test fun aPortStorageEqualToTheDefaultIsNoOverride() {
        val prefs = UserPrefs(app)
        // SD for x and y is stored as an override, but setting y back to INTERNAL removes its
        // entry, since INTERNAL is the default.
        prefs.setPortStorage("x", StorageChoice.SD)
        prefs.setPortStorage("y", StorageChoice.SD)
        prefs.setPortStorage("y", StorageChoice.INTERNAL)
        assertEquals(mapOf("x" to StorageChoice.SD), UserPrefs(app).portStorage.value)
        assertEquals(StorageChoice.INTERNAL, prefs.storageFor("y"))
    }
}
