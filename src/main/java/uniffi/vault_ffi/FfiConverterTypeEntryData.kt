/*
 * Serializes an EntryData record field by field into a byte buffer and rebuilds it from one. read,
 * write and allocationSize visit the same fourteen fields in the same fixed order, with no tags or
 * separators, so the byte layout depends entirely on that order, and each field's converter
 * advances the shared buffer position for the next. allocationSize sums each field converter's
 * estimate; string fields are counted at 3 bytes per UTF-16 unit, so the result can exceed what
 * write actually produces.
 */
package uniffi.vault_ffi

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterTypeEntryData: FfiConverterRustBuffer<EntryData> {
    override fun read(buf: ByteBuffer): EntryData {
        // Kotlin evaluates these named arguments in the order written, so this order must mirror
        // write exactly; swapping any two misreads every later field.
        return EntryData(
            id = FfiConverterString.read(buf),
            kind = FfiConverterTypeKind.read(buf),
            title = FfiConverterString.read(buf),
            folder = FfiConverterSequenceString.read(buf),
            tags = FfiConverterSequenceString.read(buf),
            url = FfiConverterOptionalString.read(buf),
            username = FfiConverterOptionalString.read(buf),
            secret = FfiConverterString.read(buf),
            note = FfiConverterOptionalString.read(buf),
            fields = FfiConverterSequenceTypeFieldData.read(buf),
            createdAt = FfiConverterLong.read(buf),
            updatedAt = FfiConverterLong.read(buf),
            lastUsedAt = FfiConverterOptionalLong.read(buf),
            favorite = FfiConverterBoolean.read(buf),
        )
    }

    override fun allocationSize(value: EntryData): ULong {
        // For example, id "a1", title "x" and secret "pw" add 10, 7 and 10 bytes before any other
        // field.
        return (
            FfiConverterString.allocationSize(value.id) +
            FfiConverterTypeKind.allocationSize(value.kind) +
            FfiConverterString.allocationSize(value.title) +
            FfiConverterSequenceString.allocationSize(value.folder) +
            FfiConverterSequenceString.allocationSize(value.tags) +
            FfiConverterOptionalString.allocationSize(value.url) +
            FfiConverterOptionalString.allocationSize(value.username) +
            FfiConverterString.allocationSize(value.secret) +
            FfiConverterOptionalString.allocationSize(value.note) +
            FfiConverterSequenceTypeFieldData.allocationSize(value.fields) +
            FfiConverterLong.allocationSize(value.createdAt) +
            FfiConverterLong.allocationSize(value.updatedAt) +
            FfiConverterOptionalLong.allocationSize(value.lastUsedAt) +
            FfiConverterBoolean.allocationSize(value.favorite)
        )
    }

    /**
     * This order defines the byte layout and must match read and allocationSize.
     */
    override fun write(value: EntryData, buf: ByteBuffer) {
        FfiConverterString.write(value.id, buf)
        FfiConverterTypeKind.write(value.kind, buf)
        FfiConverterString.write(value.title, buf)
        FfiConverterSequenceString.write(value.folder, buf)
        FfiConverterSequenceString.write(value.tags, buf)
        FfiConverterOptionalString.write(value.url, buf)
        FfiConverterOptionalString.write(value.username, buf)
        FfiConverterString.write(value.secret, buf)
        FfiConverterOptionalString.write(value.note, buf)
        FfiConverterSequenceTypeFieldData.write(value.fields, buf)
        FfiConverterLong.write(value.createdAt, buf)
        FfiConverterLong.write(value.updatedAt, buf)
        // lastUsedAt may be null, so it goes through the optional converter, unlike createdAt and
        // updatedAt.
        FfiConverterOptionalLong.write(value.lastUsedAt, buf)
        FfiConverterBoolean.write(value.favorite, buf)
    }
}
