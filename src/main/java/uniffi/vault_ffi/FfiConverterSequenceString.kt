/*
 * Encodes a list of strings as a 4-byte element count followed by each string in
 * FfiConverterString's length-prefixed form, and reads that layout back in the same order.
 */
package uniffi.vault_ffi

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterSequenceString: FfiConverterRustBuffer<List<String>> {
    override fun read(buf: ByteBuffer): List<String> {
        val len = buf.getInt()
        return List<String>(len) {
            FfiConverterString.read(buf)
        }
    }

    override fun allocationSize(value: List<String>): ULong {
        val sizeForLength = 4UL
        // For ["ab", "c"] the items take 10 and 7 bytes, so the total is 21.
        val sizeForItems = value.map { FfiConverterString.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<String>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterString.write(it, buf)
        }
    }
}
