package io.github.obberel.recompa

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import io.github.obberel.recompa.ui.DeepLinks
import io.github.obberel.recompa.ui.freshViewModels
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = RecompaApplication::class)
class MainActivityTest {
    private val app: RecompaApplication = ApplicationProvider.getApplicationContext()

    private fun link(id: String) = Intent(Intent.ACTION_VIEW, Uri.parse("recompa://port/$id"))

    @Test fun aDeepLinkReachesThePortAtStartAndWhileRunning() {
        // No catalog is ready here (no server answers), so the link stays pending where the test can see it.
        freshViewModels()
        // Called before launch so that the pending id read below comes from this test's intents.
        DeepLinks.consume()
        // Checks that the manifest's intent filter routes the link to MainActivity.
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(link("sm64"), 0)?.activityInfo?.name)
        val activity = Robolectric.buildActivity(MainActivity::class.java, link("sm64")).setup()
        assertEquals("sm64", DeepLinks.portId.value)
        // Delivered to the running activity; the pending id is replaced by the new one.
        activity.newIntent(link("zelda"))
        assertEquals("zelda", DeepLinks.portId.value)
    }

    @Test fun frontendModeSwitchesTheHomeActivityAlias() {
        val home = ComponentName(app, "${app.packageName}.HomeActivity")
        val homeIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        app.prefs.setFrontendMode(true)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(home))
        // With the alias enabled, a HOME intent resolves to it.
        assertEquals(home.className, app.packageManager.resolveActivity(homeIntent, 0)?.activityInfo?.name)
        app.prefs.setFrontendMode(false)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.packageManager.getComponentEnabledSetting(home))
    }
}
