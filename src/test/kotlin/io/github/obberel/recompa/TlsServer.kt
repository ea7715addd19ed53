package io.github.obberel.recompa

import java.io.File
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.Protocol
import okhttp3.mockwebserver.MockWebServer

/** A MockWebServer on 127.0.0.1 over HTTPS, with the certificate that the test JVM trusts (tools/tls.sh). */
object TlsServer {
    fun start(): MockWebServer {
        val store = KeyStore.getInstance("PKCS12")
        val password = "changeit".toCharArray()
        val trust = File(System.getProperty("javax.net.ssl.trustStore"))
        File(trust.parentFile, "server.p12").inputStream().use { store.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
        val context = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        return MockWebServer().apply {
            useHttps(context.socketFactory, false)
            // HTTP/1.1, as the stub speaks: MockWebServer's HTTP/2 answers fail now and then.
            protocols = listOf(Protocol.HTTP_1_1)
            start(java.net.InetAddress.getByName("127.0.0.1"), 0)
        }
    }
}
