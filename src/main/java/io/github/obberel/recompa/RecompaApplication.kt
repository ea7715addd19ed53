/*
 * Holds process-wide services as lazy singletons, so each is built on first access and shared by
 * every caller, such as MainActivity. At process start it schedules the update check. It also
 * supplies the WorkManager configuration and the Coil singleton image loader. The install manager
 * gets prefs::storageFor as a function reference, so it asks the preferences for storage each time
 * it needs it.
 */
package io.github.obberel.recompa

import android.app.Application
import android.content.Context
import androidx.work.Configuration
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.Uri
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import coil3.request.crossfade
import io.github.obberel.recompa.data.DownloadStorage
import io.github.obberel.recompa.data.UserPrefs
import io.github.obberel.recompa.display.SecondScreen
import io.github.obberel.recompa.install.InstallManager
import io.github.obberel.recompa.install.UpdateCheckWorker
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

class RecompaApplication : Application(), SingletonImageLoader.Factory, Configuration.Provider {

    val storage: DownloadStorage by lazy { DownloadStorage(this) }
    val prefs: UserPrefs by lazy { UserPrefs(this) }
    /**
     * Reading installManager first forces storage and prefs to be built, because both are passed
     * to the constructor.
     */
    val installManager: InstallManager by lazy { InstallManager(this, storage, prefs::storageFor) }
    val secondScreen: SecondScreen by lazy { SecondScreen(this, prefs) }

    override fun onCreate() {
        super.onCreate()
        // This runs on every process start, including starts that only run background work.
        UpdateCheckWorker.schedule(this)
    }

    // WorkManager starts on demand from this configuration, as no manifest provider initialises it.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    /**
     * Coil calls this to build its singleton loader. The OkHttp fetcher is registered for Coil's
     * Uri type, so network image requests use the 4-second connect and 20-second read limits.
     */
    override fun newImageLoader(context: Context): ImageLoader =
        ImageLoader.Builder(context)
            .crossfade(true)
            .components {
                // Image fetches with bounded connect and read timeouts.
                add(
                    OkHttpNetworkFetcherFactory(
                        OkHttpClient.Builder()
                            .connectTimeout(4, TimeUnit.SECONDS)
                            .readTimeout(20, TimeUnit.SECONDS)
                            .build()
                    ),
                    Uri::class
                )
            }
            .build()
}
