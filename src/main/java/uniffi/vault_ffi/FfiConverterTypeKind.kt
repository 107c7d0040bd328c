/*
 * Kind uses the same scheme: it is written in 4 bytes as ordinal plus one and read back by
 * subtracting one and indexing values().
 */
package uniffi.vault_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeKind: FfiConverterRustBuffer<Kind> {
    override fun read(buf: ByteBuffer) = try {
        // Any wire value outside 1 to the number of constants throws.
        Kind.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: Kind) = 4UL

    override fun write(value: Kind, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
