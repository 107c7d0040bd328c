package uniffi.vault_ffi

/**
 * A custom field of an entry; secret marks a value the UI hides.
 */
data class FieldData (
    var `name`: kotlin.String,
    var `value`: kotlin.String,
    var `secret`: kotlin.Boolean
) {

    companion object
}
