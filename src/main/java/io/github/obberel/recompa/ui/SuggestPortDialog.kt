/*
 * Shows a dialog that turns the typed URL into a repository, checks it against the given ports,
 * and then either opens a web page or sends the suggestion through FeedbackClient. Each
 * recomposition recomputes repo, existing and status from the text state, so the warning follows
 * every keystroke. Both the confirm button and the retry button call the local send function. It
 * sets sending while a coroutine waits for FeedbackClient. A Sent result closes the dialog with a
 * toast, and any other result becomes a stored failure message.
 */
package io.github.obberel.recompa.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import io.github.obberel.recompa.R
import io.github.obberel.recompa.core.catalog.Port
import io.github.obberel.recompa.core.catalog.PortSuggestion
import io.github.obberel.recompa.data.FeedbackClient
import io.github.obberel.recompa.data.FeedbackResult
import kotlinx.coroutines.launch

/**
 * Form to suggest a port that is not in the catalog yet. Warns when the repository URL is not
 * valid or the port already exists. With feedback addresses ([LocalFeedbackUrls]) it sends the
 * suggestion without leaving the app; without them it opens the web form.
 */
@Composable
fun SuggestPortDialog(
    ports: List<Port>,
    initialGame: String,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // The text fields, attempted and failure use rememberSaveable, so they survive activity
    // recreation. sending uses plain remember and returns to false when the dialog is recreated.
    var url by rememberSaveable { mutableStateOf("") }
    var game by rememberSaveable { mutableStateOf(initialGame) }
    var notes by rememberSaveable { mutableStateOf("") }
    var attempted by rememberSaveable { mutableStateOf(false) }
    var sending by remember { mutableStateOf(false) }
    var failure by rememberSaveable { mutableStateOf<String?>(null) }
    val feedbackUrls = LocalFeedbackUrls.current
    // Both strings are resolved here during composition because stringResource can't be called
    // inside the coroutine that later shows the toast or the failure.
    val sent = stringResource(R.string.suggest_sent)
    val outcome = feedbackMessages()
    // This scope belongs to the dialog's composition, so a send still running when the dialog
    // leaves the screen is cancelled along with it.
    val scope = rememberCoroutineScope()

    // Reading repo and existing here instead of inside send means the warning and the send guard
    // always agree for the same URL text.
    val repo = PortSuggestion.repoFromUrl(url)
    val existing = repo?.let { PortSuggestion.portWithRepo(it, ports) }
    val status = when {
        // The bad-URL warning waits until the user tries to send, unless the text already has a
        // slash. If repoFromUrl returns null, typing "abc" shows nothing until Send is pressed,
        // while "abc/" shows the warning right away.
        repo == null && (attempted || url.isNotBlank() && url.contains("/")) ->
            stringResource(R.string.suggest_bad_url)
        // A URL whose repository matches an existing port is flagged even though it parsed. send
        // refuses it by the same existing check.
        existing != null -> stringResource(R.string.suggest_already, existing.name)
        else -> null
    }

    fun send() {
        when {
            // An invalid or duplicate URL does nothing here. The confirm button has already set
            // attempted, so the warning appears as the visible response.
            repo == null || existing != null -> Unit
            // Without feedback addresses it opens the web form and closes; sending inside the
            // app is only tried with them.
            feedbackUrls.isEmpty() -> {
                context.startSafely(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://portal.example/sugerir/"),
                    ),
                )
                onDismiss()
            }
            else -> {
                // failure is cleared before the request, so an older error doesn't stay on screen
                // beside the Sending label.
                sending = true
                failure = null
                scope.launch {
                    // repo is a local val already checked as non-null above, so the lambda can
                    // pass it without another check. game and notes are trimmed so surrounding
                    // spaces are not sent.
                    val result = FeedbackClient(feedbackUrls).sendSuggestion(
                        repo = repo,
                        game = game.trim(),
                        notes = notes.trim(),
                    )
                    // sending is reset before the branch, so after a failure both buttons are
                    // enabled again for a retry.
                    sending = false
                    if (result == FeedbackResult.Sent) {
                        Toast.makeText(context, sent, Toast.LENGTH_LONG).show()
                        onDismiss()
                    } else {
                        // Any result other than Sent is turned into text by outcome, and the
                        // dialog stays open so the user can retry.
                        failure = outcome(result)
                    }
                }
            }
        }
    }

    // While a send is in progress, outside taps and back presses are ignored. The Cancel button is
    // also disabled then, so the request can't lose its dialog halfway through.
    AlertDialog(
        onDismissRequest = { if (!sending) onDismiss() },
        title = { Text(stringResource(R.string.suggest_title)) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    stringResource(R.string.suggest_help),
                    style = MaterialTheme.typography.bodyMedium,
                )
                OutlinedTextField(
                    value = url,
                    onValueChange = { url = it },
                    label = { Text(stringResource(R.string.suggest_url)) },
                    placeholder = { Text("https://github.com/usuario/puerto") },
                    supportingText = status?.let { { Text(it) } },
                    isError = status != null,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Uri,
                        imeAction = ImeAction.Next,
                    ),
                    modifier = Modifier
                        .fillMaxWidth()
                        .freesSecondScreen(),
                )
                OutlinedTextField(
                    value = game,
                    onValueChange = { game = it },
                    label = { Text(stringResource(R.string.suggest_game)) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    modifier = Modifier
                        .fillMaxWidth()
                        .freesSecondScreen(),
                )
                // Notes: sent only with feedback addresses; without them they are ignored.
                OutlinedTextField(
                    value = notes,
                    onValueChange = { notes = it },
                    label = { Text(stringResource(R.string.suggest_notes)) },
                    singleLine = false,
                    minLines = 2,
                    modifier = Modifier
                        .fillMaxWidth()
                        .freesSecondScreen(),
                )
                // This hint appears only on the web path, where the notes field has no effect.
                if (feedbackUrls.isEmpty()) {
                    Text(
                        stringResource(R.string.suggest_web_note),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                failure?.let {
                    Text(it, color = MaterialTheme.colorScheme.error)
                    // Visible retry: the message stays until the suggestion is sent again.
                    if (repo != null) {
                        // Retry calls send directly without setting attempted, because the earlier
                        // confirm already set it. The button is hidden while the current text has
                        // no valid repository.
                        TextButton(
                            onClick = { send() },
                            modifier = Modifier.focusRing(),
                        ) { Text(stringResource(R.string.feedback_retry)) }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    attempted = true
                    send()
                },
                enabled = !sending,
                modifier = Modifier.focusRing(),
            ) {
                Text(
                    stringResource(
                        when {
                            // The web-path label is checked first, so it wins even if sending were
                            // true. sending only changes on the in-app path.
                            feedbackUrls.isEmpty() -> R.string.suggest_send
                            sending -> R.string.feedback_sending
                            else -> R.string.feedback_send
                        },
                    ),
                )
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                enabled = !sending,
                modifier = Modifier.focusRing(),
            ) { Text(stringResource(R.string.suggest_cancel)) }
        },
    )
}
