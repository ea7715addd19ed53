package io.github.obberel.recompa.data

import io.github.obberel.recompa.core.catalog.LiveReports
import io.github.obberel.recompa.core.net.Servers
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Talks to the feedback servers' report, suggestion and reports endpoints. */
class FeedbackClient(
    private val baseUrls: List<String>,
    private val client: OkHttpClient = Http.client,
) {
    /** Submit a compatibility report. */
    suspend fun sendReport(
        port: String,
        fork: String,
        device: String,
        version: String?,
        result: String,
        notes: String,
    ): FeedbackResult {
        val body = JSONObject()
            .put("port", port)
            .put("fork", fork)
            .put("device", device.take(80))
            .put("version", (version ?: "").take(60))
            .put("result", result)
            .put("notes", notes.take(500))
        return post("report", body)
    }

    /** Fetch the live reports from the first server that answers. */
    suspend fun reports(): LiveReports? = withContext(Dispatchers.IO) {
        for (base in baseUrls) {
            val req = Request.Builder().url(Servers.url(base, "reports")).build()
            val got = try {
                client.newCall(req).execute().use { r ->
                    if (r.isSuccessful) r.body?.string()?.let { LiveReports.parse(it) } else null
                }
            } catch (e: IOException) {
                // A failed server is skipped, and so is one whose response can't be parsed.
                null
            } catch (e: IllegalArgumentException) {
                // An invalid URL or a malformed reports body lands here and is skipped like a
                // failed server.
                null
            }
            if (got != null) return@withContext got
        }
        // Returned when no server gave parseable reports, including when the list is empty.
        null
    }

    /** Suggest a game for the catalog. */
    suspend fun sendSuggestion(repo: String, game: String, notes: String): FeedbackResult {
        val body = JSONObject()
            .put("repo", repo)
            .put("game", game.take(120))
            .put("notes", notes.take(500))
        return post("suggestion", body)
    }

    /**
     * Try each configured server in order and return the first definite answer.
     *
     * We fall over to the next server on:
     *   • a connection error (IOException), or
     *   • a server-side 5xx,
     * but stop at the first definite answer — success, rate-limited (429), a
     * client error (4xx), or no-such-repo (422).
     */
    private suspend fun post(path: String, body: JSONObject): FeedbackResult = withContext(Dispatchers.IO) {
        // Stamped once before the loop, so every server receives an identical body.
        body.put("app", "0.5.0")
        val json = "application/json; charset=utf-8".toMediaType()
        for (base in baseUrls) {
            val req = Request.Builder()
                .url(Servers.url(base, path))
                .post(body.toString().toRequestBody(json))
                .build()
            val outcome = try {
                client.newCall(req).execute().use { r ->
                    when {
                        r.isSuccessful -> FeedbackResult.Sent
                        r.code == 429 -> FeedbackResult.TooMany
                        // A 422 without the repo_not_found marker is reported as a definite
                        // Failed, not retried.
                        r.code == 422 -> if (r.body?.string()?.contains("repo_not_found") == true) {
                            FeedbackResult.RepoNotFound
                        } else FeedbackResult.Failed
                        r.code >= 500 -> null // server error → try the next host
                        else -> FeedbackResult.Failed // definite client error (4xx)
                    }
                }
            } catch (e: IOException) {
                null // connection failure → try the next host
            }
            // Null means fall over to the next server. Any other result ends the loop.
            outcome?.let { return@withContext it }
        }
        // Reached when every server errored or returned 5xx, or when no servers are configured.
        FeedbackResult.Failed
    }
}
