/*
 * Encodes a list of FieldData as a 4-byte count followed by each field record, and decodes by
 * reading the count and then that many records from the shared buffer.
 */
package uniffi.vault_ffi

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterSequenceTypeFieldData: FfiConverterRustBuffer<List<FieldData>> {
    override fun read(buf: ByteBuffer): List<FieldData> {
        // A negative count makes the List constructor throw IllegalArgumentException.
        val len = buf.getInt()
        return List<FieldData>(len) {
            FfiConverterTypeFieldData.read(buf)
        }
    }

    override fun allocationSize(value: List<FieldData>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeFieldData.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<FieldData>, buf: ByteBuffer) {
        // The count goes first so read knows how many records to consume before later bytes.
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeFieldData.write(it, buf)
        }
    }
}
