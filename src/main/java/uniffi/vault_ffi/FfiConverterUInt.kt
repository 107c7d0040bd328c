/*
 * Moves UInt values as 4-byte signed Ints by reinterpreting the same bits, so 4294967295u lowers
 * to -1 and lifts back to 4294967295u.
 */
package uniffi.vault_ffi

import java.nio.ByteBuffer

public object FfiConverterUInt: FfiConverter<UInt, Int> {
    override fun allocationSize(value: UInt) = 4UL

    override fun lift(value: Int): UInt {
        return value.toUInt()
    }

    override fun read(buf: ByteBuffer): UInt {
        return lift(buf.getInt())
    }

    override fun lower(value: UInt): Int {
        return value.toInt()
    }

    override fun write(value: UInt, buf: ByteBuffer) {
        buf.putInt(value.toInt())
    }
}
