/*
 * Draws the entry editor inside a Card and forwards its state and callbacks to
 * EntryEditorCardContent when invoked in composition. The MutableState holders themselves are
 * passed on, not their values, so edits in the form write into holders the caller owns.
 */
package cn.tallano.safevault.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uniffi.vault_ffi.EntryData
import uniffi.vault_ffi.Kind

// Rounded card that hosts the entry editor form and reports user interaction.
internal class EntryEditorDialogCard(
    private val titleState: MutableState<String>,
    private val kindState: MutableState<Kind>,
    private val usernameState: MutableState<String>,
    private val urlState: MutableState<String>,
    private val secretState: MutableState<String>,
    private val showGeneratorState: MutableState<Boolean>,
    private val tagsTextState: MutableState<String>,
    private val noteState: MutableState<String>,
    private val favoriteState: MutableState<Boolean>,
    private val now: Long,
    private val maxHeight: Float,
    private val onDismiss: () -> Unit,
    private val initial: EntryData?,
    private val onSave: (EntryData) -> Unit,
    private val onInteraction: () -> Unit,
) {
    /**
     * As an operator invoke, an instance is called like a function, and only from composable code.
     */
    @Composable
    operator fun invoke() {
        // The modifier starts from a bare Modifier, so only dialogInteraction with onInteraction
        // applies, and no size or padding comes from the caller.
        Card(
            modifier = Modifier.dialogInteraction(onInteraction),
            shape = RoundedCornerShape(18.dp),
        ) {
            // maxHeight is a plain Float turned into dp here, so 480f becomes 480.dp; initial and
            // onSave pass through unchanged.
            EntryEditorCardContent(
                title = titleState,
                kind = kindState,
                username = usernameState,
                url = urlState,
                secret = secretState,
                showGenerator = showGeneratorState,
                tagsText = tagsTextState,
                note = noteState,
                favorite = favoriteState,
                now = now,
                maxHeight = maxHeight.dp,
                onDismiss = onDismiss,
                initial = initial,
                onSave = onSave,
            )
        }
    }
}
