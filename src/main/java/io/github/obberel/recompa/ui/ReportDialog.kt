/*
 * Shows a Compose dialog that sends a test report for one port and fork and then hands the sent
 * values back to the caller. The user picks one of three results, edits the device model, and can
 * add an optional Android version and notes. The send button turns on validation and launches
 * FeedbackClient.sendReport in the composition's coroutine scope. On Sent, the dialog calls
 * onSent, shows a toast and dismisses. Any other result is turned into text by feedbackMessages
 * and shown with a retry button. Form state survives recreation through rememberSaveable, but the
 * sending flag does not.
 */
package io.github.obberel.recompa.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import io.github.obberel.recompa.R
import io.github.obberel.recompa.core.catalog.Fork
import io.github.obberel.recompa.core.catalog.Port
import io.github.obberel.recompa.data.FeedbackClient
import io.github.obberel.recompa.data.FeedbackResult
import kotlinx.coroutines.launch

/** Feedback endpoints used when sending reports; empty unless provided. */
val LocalFeedbackUrls = staticCompositionLocalOf<List<String>> { emptyList() }

/**
 * The first value of each pair is the string sent as the result and passed to onSent. The second
 * is its chip label. List order sets chip order.
 */
private val results = listOf(
    "great" to R.string.report_great,
    "playable" to R.string.report_playable,
    "broken" to R.string.report_broken,
)

/**
 * Submit a test report: pick a result, device model and, optionally, Android
 * version and notes. On success the picked result, model and version are
 * passed to [onSent] and the dialog is dismissed.
 */
@Composable
fun ReportDialog(
    port: Port,
    fork: Fork,
    device: String,
    version: String?,
    feedbackUrls: List<String>,
    onSent: (result: String, deviceModel: String, androidVersion: String?) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // This scope is cancelled when the dialog leaves composition, so dismissing mid-request
    // abandons the send.
    val scope = rememberCoroutineScope()
    var result by rememberSaveable { mutableStateOf<String?>(null) }
    var model by rememberSaveable { mutableStateOf(device) }
    var av by rememberSaveable { mutableStateOf(version ?: "") }
    var message by rememberSaveable { mutableStateOf("") }
    // This uses plain remember, so after recreation it starts false again.
    var sending by remember { mutableStateOf(false) }
    var error by rememberSaveable { mutableStateOf<String?>(null) }
    var showValidation by rememberSaveable { mutableStateOf(false) }
    // Both strings are resolved here because stringResource can only run during composition, not
    // inside the launched coroutine.
    val sentText = stringResource(R.string.report_sent)
    val errText = feedbackMessages()

    // Returns silently when no result is picked or the model is blank. The confirm button sets
    // showValidation first, so these cases then show their error hints.
    fun send() {
        val pickedResult = result ?: return
        if (model.isBlank()) return
        sending = true
        error = null
        scope.launch {
            val client = FeedbackClient(feedbackUrls)
            // Model and version are trimmed before sending, and a blank version becomes null. For
            // example, "  " is sent as null.
            val r = client.sendReport(
                port.id,
                fork.repo,
                model.trim(),
                av.trim().ifEmpty { null },
                pickedResult,
                message.trim(),
            )
            // The flag is cleared before branching so the buttons are enabled again after a
            // failure.
            sending = false
            when (r) {
                FeedbackResult.Sent -> {
                    // This repeats the same trimming used in the request, so onSent gets exactly
                    // what was sent.
                    onSent(pickedResult, model.trim(), av.trim().ifEmpty { null })
                    Toast.makeText(context, sentText, Toast.LENGTH_LONG).show()
                    onDismiss()
                }
                else -> {
                    // This text also acts as the switch that shows the retry button below.
                    error = errText(r)
                }
            }
        }
    }

    // While a send runs, back presses and outside taps are ignored and the cancel button is
    // disabled, so the request cannot be closed mid-flight from here. The fork label is added to
    // the title only when the port has more than one fork.
    AlertDialog(
        onDismissRequest = { if (!sending) onDismiss() },
        title = {
            Text(stringResource(
                R.string.report_title,
                if (port.forks.size > 1) "${port.name} (${forkLabel(fork)})" else port.name,
            ))
        },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(stringResource(R.string.report_result), style = MaterialTheme.typography.titleSmall)
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    for ((r, label) in results) {
                        // Tapping a chip always selects it. Tapping the selected chip again does
                        // not clear it.
                        FilterChip(selected = result == r, onClick = { result = r },
                            label = { Text(stringResource(label)) },
                            modifier = Modifier.focusRing())
                    }
                }
                // The hint appears only after a send attempt while no result is picked.
                if (showValidation && result == null) {
                    Text(stringResource(R.string.report_pick_result), color = MaterialTheme.colorScheme.error)
                }
                OutlinedTextField(
                    value = model, onValueChange = { model = it },
                    modifier = Modifier.fillMaxWidth().freesSecondScreen(), singleLine = true,
                    label = { Text(stringResource(R.string.report_model)) },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    isError = showValidation && model.isBlank(),
                )
                OutlinedTextField(
                    value = av, onValueChange = { av = it },
                    modifier = Modifier.fillMaxWidth().freesSecondScreen(), singleLine = true,
                    label = { Text(stringResource(R.string.report_android_version)) },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                )
                // Input is cut to 1000 characters, so a longer paste is truncated.
                OutlinedTextField(
                    value = message, onValueChange = { message = it.take(1000) },
                    modifier = Modifier.fillMaxWidth().freesSecondScreen(), minLines = 2,
                    label = { Text(stringResource(R.string.report_notes)) },
                    placeholder = { Text(stringResource(R.string.report_notes_hint)) },
                )
                // The retry button calls send directly, reusing the current field values.
                error?.let {
                    Text(it, color = MaterialTheme.colorScheme.error)
                    TextButton(onClick = { send() }, modifier = Modifier.focusRing()) {
                        Text(stringResource(R.string.feedback_send))
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { showValidation = true; send() },
                modifier = Modifier.focusRing(),
                enabled = !sending,
            ) {
                // The label switches to the sending text while the request is in flight.
                Text(stringResource(if (sending) R.string.feedback_sending else R.string.feedback_send))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.focusRing(), enabled = !sending) {
                Text(stringResource(android.R.string.cancel))
            }
        },
    )
}

/**
 * Resolves the three strings during composition and remembers a lambda keyed on them, so the same
 * function is reused until the strings change. TooMany and RepoNotFound get their own text. Every
 * other result, Sent included, maps to the generic failure text.
 */
@Composable
fun feedbackMessages(): (FeedbackResult) -> String {
    val tooMany = stringResource(R.string.feedback_too_many)
    val repoNotFound = stringResource(R.string.suggest_repo_not_found)
    val failed = stringResource(R.string.feedback_failed)
    return remember(tooMany, repoNotFound, failed) {
        { r ->
            when (r) {
                FeedbackResult.TooMany -> tooMany
                FeedbackResult.RepoNotFound -> repoNotFound
                else -> failed
            }
        }
    }
}
