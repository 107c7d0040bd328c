package uniffi.vault_ffi

import java.nio.ByteBuffer

/**
 * Converts FfiException to and from a buffer. Each value is a 4-byte variant tag numbered from 1,
 * followed by that variant's fields.
 */
public object FfiConverterTypeFfiError: FfiConverterRustBuffer<FfiException> {
    override fun read(buf: ByteBuffer): FfiException {
        
            // Tags 1 and 2 carry no payload. Tags 3 to 7 are each followed by one string. Any
            // other tag throws, because the rest of the buffer cannot be interpreted.
            return when(buf.getInt()) {
            1 -> FfiException.BadPassword()
            2 -> FfiException.NotAVault()
            3 -> FfiException.Corrupt(
                FfiConverterString.read(buf),
                )
            4 -> FfiException.Unsupported(
                FfiConverterString.read(buf),
                )
            5 -> FfiException.InvalidInput(
                FfiConverterString.read(buf),
                )
            6 -> FfiException.Io(
                FfiConverterString.read(buf),
                )
            7 -> FfiException.Crypto(
                FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
        
    }

    /**
     * Must equal the bytes write emits for each variant. For example, BadPassword takes 4 bytes
     * and Corrupt takes 4 plus the encoded size of why.
     */
    override fun allocationSize(value: FfiException): ULong {
        return when(value) {
            is FfiException.BadPassword -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is FfiException.NotAVault -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is FfiException.Corrupt -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.why)
            )
            is FfiException.Unsupported -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.why)
            )
            is FfiException.InvalidInput -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.why)
            )
            is FfiException.Io -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.why)
            )
            is FfiException.Crypto -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.why)
            )
        }
    }

    /**
     * These tag numbers must stay in step with read. Renumbering only one side makes errors decode
     * as the wrong variant.
     */
    override fun write(value: FfiException, buf: ByteBuffer) {
        when(value) {
            is FfiException.BadPassword -> {
                buf.putInt(1)
                Unit
            }
            is FfiException.NotAVault -> {
                buf.putInt(2)
                Unit
            }
            is FfiException.Corrupt -> {
                buf.putInt(3)
                FfiConverterString.write(value.why, buf)
                Unit
            }
            is FfiException.Unsupported -> {
                buf.putInt(4)
                FfiConverterString.write(value.why, buf)
                Unit
            }
            is FfiException.InvalidInput -> {
                buf.putInt(5)
                FfiConverterString.write(value.why, buf)
                Unit
            }
            is FfiException.Io -> {
                buf.putInt(6)
                FfiConverterString.write(value.why, buf)
                Unit
            }
            is FfiException.Crypto -> {
                buf.putInt(7)
                FfiConverterString.write(value.why, buf)
                Unit
            }
        }
    }
}
