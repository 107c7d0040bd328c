/*
 * Converts GeneratedPassword to and from a byte buffer as a string password followed by a double
 * entropyBits; read passes them by position to the constructor, so its order must match write.
 */
package uniffi.vault_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeGeneratedPassword: FfiConverterRustBuffer<GeneratedPassword> {
    override fun read(buf: ByteBuffer): GeneratedPassword {
        return GeneratedPassword(
            FfiConverterString.read(buf),
            FfiConverterDouble.read(buf),
        )
    }

    override fun allocationSize(value: GeneratedPassword) = (
            FfiConverterString.allocationSize(value.`password`) +
            FfiConverterDouble.allocationSize(value.`entropyBits`)
    )

    override fun write(value: GeneratedPassword, buf: ByteBuffer) {
            FfiConverterString.write(value.`password`, buf)
            FfiConverterDouble.write(value.`entropyBits`, buf)
    }
}
