package io.github.obberel.recompa

import android.content.Context
import io.github.obberel.recompa.core.net.Servers
import io.github.obberel.recompa.data.UserPrefs
import java.io.File

/** stubs/server.py, started once per test JVM on a free port, with the certificate the test JVM trusts. */
object StubServer {
    val base: String by lazy {
        val tls = File(System.getProperty("javax.net.ssl.trustStore")).parentFile
        val process = ProcessBuilder(
            "python3", "stubs/server.py", "--port", "0", "--work", "target/stubs-test", "--tls", tls.path, "--limit", "50",
        ).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val out = process.inputStream.bufferedReader()
        generateSequence { out.readLine() }.firstOrNull { it.startsWith("base ") }?.removePrefix("base ")
            ?: error("stubs/server.py did not start")
    }

    /** Points every server kind of the app at the stub, as its settings would. */
    fun use(context: Context) = UserPrefs(context).saveServers(
        mapOf(
            Servers.CATALOG to listOf("$base/index.json"),
            Servers.FILES to listOf(base),
            Servers.FEEDBACK to listOf(base),
        ),
    )
}
