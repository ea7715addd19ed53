/*
 * Checks that FeedbackClient sends a report to a list of base URLs in order. A definite answer
 * ends the attempt, while 5xx codes and connection failures move on to the next server. Reports
 * are read from the first server whose body parses. Each server is a local TLS mock, and the
 * report fields are fixed so the JSON body can be inspected.
 */
package io.github.obberel.recompa.data

import io.github.obberel.recompa.TlsServer
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeedbackClientTest {
    private val first = TlsServer.start()
    private val second = TlsServer.start()

    @After fun stop() { first.shutdown(); second.shutdown() }

    /**
     * Each base URL ends in /api/, so a report lands on /api/report.
     */
    private fun client(vararg servers: MockWebServer) = FeedbackClient(servers.map { it.url("/api/").toString() })
    /**
     * Sends one report with fixed arguments and waits for its FeedbackResult.
     */
    private fun send(client: FeedbackClient) = runBlocking { client.sendReport("p", "o/r", "d".repeat(100), null, "great", "n") }

    @Test fun aDefiniteAnswerFromTheFirstServerEndsTheAttempt() {
        // 201 is Sent, 429 is TooMany, and 422 is RepoNotFound only with that error code. Any
        // other 422, or a 404, is Failed, and none of these tries the second server.
        val answers = listOf(
            MockResponse().setResponseCode(201) to FeedbackResult.Sent,
            MockResponse().setResponseCode(429) to FeedbackResult.TooMany,
            MockResponse().setResponseCode(422).setBody("""{"error":"repo_not_found"}""") to FeedbackResult.RepoNotFound,
            MockResponse().setResponseCode(422).setBody("""{"error":"bad_input"}""") to FeedbackResult.Failed,
            MockResponse().setResponseCode(404) to FeedbackResult.Failed,
        )
        for ((response, expected) in answers) {
            first.enqueue(response)
            assertEquals(expected, send(client(first, second)))
        }
        assertEquals(0, second.requestCount)
        // takeRequest returns the first queued request, the one that got 201.
        val request = first.takeRequest()
        assertEquals("/api/report", request.path)
        val body = JSONObject(request.body.readUtf8())
        // The app field carries this build's version name.
        assertEquals("0.5.0", body.getString("app"))
        // In this environment the device field is exactly 80 characters long.
        assertEquals(80, body.getString("device").length)
    }

    @Test fun serverErrorsAndNetworkFailuresFallOverToTheNextServer() {
        // Started and then shut down, so connections to its address fail.
        val dead = TlsServer.start().also { it.shutdown() }
        first.enqueue(MockResponse().setResponseCode(503))
        second.enqueue(MockResponse().setResponseCode(200))
        // The dead server is skipped, first's 503 falls over too, and second's 200 counts as Sent.
        assertEquals(FeedbackResult.Sent, send(client(dead, first, second)))
        first.enqueue(MockResponse().setResponseCode(500))
        second.enqueue(MockResponse().setResponseCode(502))
        // When every server fails the result is Failed, and an empty server list gives Failed
        // without any request.
        assertEquals(FeedbackResult.Failed, send(client(first, dead, second)))
        assertEquals(FeedbackResult.Failed, send(client()))
    }

    @Test fun reportsComeFromTheFirstServerWithAParseableBody() {
        // reports skips the broken body and parses the second server's answer.
        first.enqueue(MockResponse().setBody("{broken"))
        second.enqueue(MockResponse().setBody("""{"reports":{"p":[{"device":"Pixel","great":2}]}}"""))
        assertEquals(2, runBlocking { client(first, second).reports() }!!.reports["p"]!!.single().great)
        // A 500 and a 404 leave no readable body, so reports returns null.
        first.enqueue(MockResponse().setResponseCode(500))
        second.enqueue(MockResponse().setResponseCode(404))
        assertEquals(null, runBlocking { client(first, second).reports() })
    }
}
