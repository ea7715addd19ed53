/*
 * Holds one shared OkHttpClient with an eight-second connect timeout and a thirty-second read
 * timeout, and stamps every request it sends with userAgent.
 */
package io.github.obberel.recompa.data

import android.os.Build
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient

object Http {
    val userAgent = "Recompa/0.5.0 (Android ${Build.VERSION.SDK_INT})"

    val client: OkHttpClient =
        OkHttpClient
            .Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                chain.proceed(chain.request().newBuilder().header("User-Agent", userAgent).build())
            }.build()
}
