package uniffi.vault_ffi

/**
 * One vault entry. FfiConverterTypeEntryData reads and writes the fields in this order. Times are
 * epoch seconds.
 */
data class EntryData (
    var `id`: kotlin.String,
    var `kind`: Kind,
    var `title`: kotlin.String,
    var `folder`: List<kotlin.String>,
    var `tags`: List<kotlin.String>,
    var `url`: kotlin.String?,
    var `username`: kotlin.String?,
    var `secret`: kotlin.String,
    var `note`: kotlin.String?,
    var `fields`: List<FieldData>,
    var `createdAt`: kotlin.Long,
    var `updatedAt`: kotlin.Long,
    var `lastUsedAt`: kotlin.Long?,
    var `favorite`: kotlin.Boolean
) {

    companion object
}
