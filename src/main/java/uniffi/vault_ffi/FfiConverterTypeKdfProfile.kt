/*
 * Encodes a KdfProfile as a 4-byte Int equal to its ordinal plus one, and decodes it by the
 * reverse.
 */
package uniffi.vault_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeKdfProfile: FfiConverterRustBuffer<KdfProfile> {
    override fun read(buf: ByteBuffer) = try {
        // Wire value 1 maps to the first constant; 0 or a too large value fails the index and is
        // rethrown.
        KdfProfile.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: KdfProfile) = 4UL

    override fun write(value: KdfProfile, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
