/*
 * Encodes a list of EntryData as a 4-byte count followed by each record in turn, and decodes it by
 * reading the count and then that many records one after another.
 */
package uniffi.vault_ffi

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterSequenceTypeEntryData: FfiConverterRustBuffer<List<EntryData>> {
    override fun read(buf: ByteBuffer): List<EntryData> {
        // Each record read advances the shared buffer position, so the count must equal the
        // records that follow.
        val len = buf.getInt()
        return List<EntryData>(len) {
            FfiConverterTypeEntryData.read(buf)
        }
    }

    /**
     * An empty list takes exactly the 4 bytes of its count.
     */
    override fun allocationSize(value: List<EntryData>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeEntryData.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<EntryData>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeEntryData.write(it, buf)
        }
    }
}
