/*
 * Shows a Kind's label text, in semi-bold when selected and in normal weight otherwise.
 */
package cn.tallano.safevault.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import uniffi.vault_ffi.Kind

internal class EntryEditorKindLabel(
    private val kind: Kind,
    private val selected: Boolean,
) {
    @Composable
    operator fun invoke() {
        // Selection changes only the weight, never the text.
        Text(
            kind.label(),
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}
