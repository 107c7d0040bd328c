/*
 * Encodes an optional EntryData as one presence byte, 0 for null and 1 for a value, with the full
 * encoded record following only the 1; read reverses that layout.
 */
package uniffi.vault_ffi

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterOptionalTypeEntryData: FfiConverterRustBuffer<EntryData?> {
    override fun read(buf: ByteBuffer): EntryData? {
        // Only a 0 flag yields null; any other byte is treated as present and the record is read.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeEntryData.read(buf)
    }

    override fun allocationSize(value: EntryData?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeEntryData.allocationSize(value)
        }
    }

    override fun write(value: EntryData?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeEntryData.write(value, buf)
        }
    }
}
