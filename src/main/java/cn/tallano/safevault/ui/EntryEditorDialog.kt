/*
 * Shows the vault entry editor as a secure dialog that keeps each field in local Compose state,
 * seeded from the given EntryData or from defaults when it is null. The kind chips decide which
 * fields are visible. Save passes the current state through buildEntry, which trims and normalises
 * it into a new EntryData for onSave. A nested password generator dialog calls the native
 * generatePassword with a GeneratorSpec and writes the accepted preview back into the secret.
 * GeneratorSwitch is the shared label-and-switch row used by both dialogs.
 */
package cn.tallano.safevault.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import cn.tallano.safevault.R
import java.util.UUID
import uniffi.vault_ffi.EntryData
import uniffi.vault_ffi.GeneratorSpec
import uniffi.vault_ffi.Kind
import uniffi.vault_ffi.generatePassword

@Composable
fun EntryEditorDialog(
    data: EntryData?,
    defaultFavorite: Boolean = false,
    onInteraction: () -> Unit = {},
    onDismiss: () -> Unit,
    onSave: (EntryData) -> Unit,
) {
    // State is remembered without a key, so it takes its starting values from data only on first
    // composition. Passing a different data while the dialog stays open does not refresh the
    // fields.
    var title by remember { mutableStateOf(data?.title ?: "") }
    var username by remember { mutableStateOf(data?.username ?: "") }
    var url by remember { mutableStateOf(data?.url ?: "") }
    var secret by remember { mutableStateOf(data?.secret ?: "") }
    var note by remember { mutableStateOf(data?.note ?: "") }
    // Stored tags are joined with single spaces, which buildEntry splits again. Tags therefore
    // round-trip unless one of them contains a space or a comma.
    var tags by remember { mutableStateOf(data?.tags?.joinToString(" ") ?: "") }
    // A new entry starts as WEBSITE. defaultFavorite is used only when data is null; an existing
    // entry keeps its own favorite flag.
    var kind by remember { mutableStateOf(data?.kind ?: Kind.WEBSITE) }
    var favorite by remember { mutableStateOf(data?.favorite ?: defaultFavorite) }
    var showGenerator by remember { mutableStateOf(false) }
    // Epoch seconds, read again on each recomposition. buildEntry uses it as updatedAt and, for a
    // new entry, as createdAt.
    val nowSeconds = System.currentTimeMillis() / 1000
    // 88% of the screen height: for example, 800 dp gives 704 dp. Taller content scrolls inside
    // the Column.
    val containerHeight = (LocalConfiguration.current.screenHeightDp * 0.88f).dp

    // Declared as a local function so it reads the state values current at the moment Save is
    // clicked.
    fun build(): EntryData = buildEntry(data, nowSeconds, kind, title, tags, url, username, secret, note, favorite)

    // SecureOn sets the window's secure flag, which keeps the dialog out of screenshots and the
    // recent-apps preview. Taps outside are ignored so edits are not lost, while the back button
    // still calls onDismiss.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnClickOutside = false,
            securePolicy = SecureFlagPolicy.SecureOn,
        ),
    ) {
        Card(
            modifier = Modifier
                .fillMaxWidth(0.98f)
                .dialogInteraction(onInteraction),
            shape = RoundedCornerShape(18.dp),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = containerHeight)
                    .verticalScroll(rememberScrollState())
                    .padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The header depends only on whether data was given, not on the kind or the field
                // contents.
                Text(
                    text = stringResource(if (data == null) R.string.entry_add_title else R.string.entry_edit_title),
                    style = MaterialTheme.typography.titleLarge,
                )
                OutlinedTextField(title, { title = it }, label = { Text(stringResource(R.string.field_title)) }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                Row(Modifier.horizontalScroll(rememberScrollState()).fillMaxWidth(), Arrangement.spacedBy(6.dp)) {
                    // One chip per Kind value, in declaration order. The row scrolls sideways when
                    // the chips do not fit.
                    Kind.entries.forEach { item ->
                        FilterChip(kind == item, { kind = item }, label = { Text(item.label()) })
                    }
                }
                // Under TOTP the username and url fields are hidden, but their values stay in
                // state and still go into buildEntry.
                if (kind == Kind.TOTP) {
                    OutlinedTextField(
                        secret,
                        { secret = it },
                        label = { Text(stringResource(R.string.field_secret)) },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                    )
                    // The import reads username and url from state. Under TOTP those have no
                    // visible field, so it works on whatever was typed before switching kind or
                    // loaded from data. On success it overwrites username and secret, and it
                    // replaces the title only when the issuer is not blank.
                    TextButton(
                        onClick = {
                            val imported = importTotpFromReferences(username, url)
                            if (imported != null) {
                                title = imported.issuer.ifBlank { title }
                                username = imported.accountName
                                secret = imported.secret
                            }
                        },
                        enabled = username.looksLikeOtpAuth() || url.looksLikeOtpAuth(),
                    ) { Text(stringResource(R.string.import_from_otpauth)) }
                } else {
                    OutlinedTextField(username, { username = it }, label = { Text(stringResource(R.string.field_username)) }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                    OutlinedTextField(url, { url = it }, label = { Text(stringResource(R.string.field_url)) }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                    OutlinedTextField(
                        secret,
                        { secret = it },
                        label = { Text(stringResource(R.string.field_secret)) },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                    )
                    // Only opens the generator. The secret changes only if the user picks Use
                    // there.
                    TextButton(onClick = { showGenerator = true }) { Text(stringResource(R.string.generate_password)) }
                }
                OutlinedTextField(note, { note = it }, label = { Text(stringResource(R.string.field_note)) }, modifier = Modifier.fillMaxWidth(), minLines = 2)
                OutlinedTextField(tags, { tags = it }, label = { Text(stringResource(R.string.field_tags)) }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                // Reuses the generator's switch row, so favorite looks the same as the generator
                // options.
                GeneratorSwitch(stringResource(R.string.favorite), favorite) { favorite = it }
                Row(Modifier.fillMaxWidth(), Arrangement.End) {
                    TextButton(onDismiss) { Text(stringResource(R.string.cancel)) }
                    // Save needs a non-blank title. TOTP also needs a secret, CUSTOM needs nothing
                    // more, and every other kind needs any one of secret, username or url. For
                    // example, a WEBSITE titled "Mail" with only a url can be saved, while a TOTP
                    // with only a url cannot. Save only calls onSave; nothing here closes the
                    // dialog.
                    TextButton(
                        onClick = { onSave(build()) },
                        enabled = title.isNotBlank() && when (kind) {
                            Kind.TOTP -> secret.isNotBlank()
                            Kind.CUSTOM -> true
                            else -> secret.isNotBlank() || username.isNotBlank() || url.isNotBlank()
                        },
                    ) { Text(stringResource(R.string.save)) }
                }
            }
        }
    }
    // Composed after the editor's Dialog, so it opens as a second window above it. Its options are
    // remembered inside this branch, so they reset to their defaults each time it is reopened.
    if (showGenerator) {
        PasswordGeneratorDialog(
            onInteraction = onInteraction,
            onDismiss = { showGenerator = false },
            onUse = { generated ->
                secret = generated
                showGenerator = false
            },
        )
    }
}

/**
 * Fields the editor does not edit (id, folder, custom fields, createdAt, lastUsedAt) are copied from
 * initial. A new entry gets a random UUID and empty lists. Blank url, username and note become null.
 * The secret is never trimmed, so leading or trailing spaces in a password survive.
 */
internal fun buildEntry(
    initial: EntryData?,
    now: Long,
    kind: Kind,
    title: String,
    tagsText: String,
    url: String,
    username: String,
    secret: String,
    note: String,
    favorite: Boolean,
): EntryData = EntryData(
    id = initial?.id ?: UUID.randomUUID().toString(),
    kind = kind,
    title = title.trim(),
    folder = initial?.folder ?: emptyList(),
    // Tags may be separated by spaces, ASCII commas or full-width commas.
    tags = tagsText.split(' ', ',', '，').map { it.trim() }.filter { it.isNotEmpty() },
    url = url.trim().ifBlank { null },
    username = username.trim().ifBlank { null },
    secret = secret,
    note = note.ifBlank { null },
    fields = initial?.fields ?: emptyList(),
    createdAt = initial?.createdAt ?: now,
    updatedAt = now,
    lastUsedAt = initial?.lastUsedAt,
    favorite = favorite,
)

/**
 * Lets the user tune length and character sets, shows a preview from the native generator, and
 * hands the preview to onUse. It keeps no link to the editor's state beyond that callback.
 */
@Composable
private fun PasswordGeneratorDialog(
    onInteraction: () -> Unit,
    onDismiss: () -> Unit,
    onUse: (String) -> Unit,
) {
    // The slider works in floats, and both toUInt and toInt truncate: 20.9 is sent as 20 and shown
    // as 20.
    var length by remember { mutableStateOf(20f) }
    var uppercase by remember { mutableStateOf(true) }
    var lowercase by remember { mutableStateOf(true) }
    var digits by remember { mutableStateOf(true) }
    var symbols by remember { mutableStateOf(true) }
    var excludeAmbiguous by remember { mutableStateOf(true) }
    var requireEach by remember { mutableStateOf(true) }
    // Stays empty until the first generation succeeds, which keeps Use disabled.
    var preview by remember { mutableStateOf("") }
    // Recomputed on every recomposition from the four charset switches. Exclude-ambiguous and
    // require-each do not count toward it.
    val anyCharset = uppercase || lowercase || digits || symbols
    val containerHeight = (LocalConfiguration.current.screenHeightDp * 0.88f).dp

    fun spec(): GeneratorSpec = GeneratorSpec(
        length = length.toUInt(),
        uppercase = uppercase,
        lowercase = lowercase,
        digits = digits,
        symbols = symbols,
        excludeAmbiguous = excludeAmbiguous,
        requireEach = requireEach,
    )

    // Does nothing when every charset is off. If generatePassword throws, runCatching drops the
    // failure and the previous preview stays.
    fun regenerate() {
        if (!anyCharset) return
        runCatching {
            generatePassword(spec()).password
        }.onSuccess { preview = it }
    }
    // Runs once when the dialog enters composition. Later changes to the slider or switches do not
    // regenerate until Regenerate is pressed, so the preview can reflect older settings.
    LaunchedEffect(Unit) {
        regenerate()
    }
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnClickOutside = false,
            securePolicy = SecureFlagPolicy.SecureOn,
        ),
    ) {
        Card(Modifier.dialogInteraction(onInteraction), shape = RoundedCornerShape(18.dp)) {
            Column(
                Modifier.fillMaxWidth().heightIn(max = containerHeight).verticalScroll(rememberScrollState()).padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(stringResource(R.string.password_generator), style = MaterialTheme.typography.titleLarge)
                Text(
                    preview,
                    modifier = Modifier.selectable(enableSelection = !SupportModeSecrets.enabled),
                    style = MaterialTheme.typography.titleMedium,
                )
                Text("${stringResource(R.string.length)}: ${length.toInt()}")
                // Bounds the length to 8 through 128 before it reaches GeneratorSpec.
                Slider(length, { length = it }, valueRange = 8f..128f)
                GeneratorSwitch(stringResource(R.string.charset_uppercase), uppercase) { uppercase = it }
                GeneratorSwitch(stringResource(R.string.charset_lowercase), lowercase) { lowercase = it }
                GeneratorSwitch(stringResource(R.string.charset_digits), digits) { digits = it }
                GeneratorSwitch(stringResource(R.string.charset_symbols), symbols) { symbols = it }
                GeneratorSwitch(stringResource(R.string.exclude_ambiguous), excludeAmbiguous) { excludeAmbiguous = it }
                GeneratorSwitch(stringResource(R.string.require_each), requireEach) { requireEach = it }
                Row(Modifier.fillMaxWidth(), Arrangement.End) {
                    TextButton(onDismiss) { Text(stringResource(R.string.cancel)) }
                    // The function reference is rebuilt on each recomposition, so a click uses the
                    // settings currently shown.
                    TextButton(onClick = ::regenerate) { Text(stringResource(R.string.regenerate)) }
                    // Disabled while the preview is blank, so an empty string never replaces the
                    // secret from here.
                    TextButton(onClick = { onUse(preview) }, enabled = preview.isNotBlank()) { Text(stringResource(R.string.use_password)) }
                }
            }
        }
    }
}

/**
 * Used for the generator options and for the editor's favorite flag alike.
 */
@Composable
internal fun GeneratorSwitch(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the label all the width the switch leaves, which pushes the switch to
        // the end of the row.
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        Switch(checked, onCheckedChange)
    }
}

/** The app has no support mode and gets no setting for one, so it is never on. */
private object SupportModeSecrets {
    const val enabled = false
}

/**
 * Compose Text is selectable only inside a SelectionContainer, which a Modifier cannot add, and the
 * preview has none: it stays unselectable either way, so there is nothing for this to change.
 */
private fun Modifier.selectable(enableSelection: Boolean): Modifier = this
