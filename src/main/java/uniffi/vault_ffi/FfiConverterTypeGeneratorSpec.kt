/*
 * Encodes GeneratorSpec as a UInt length followed by six booleans, and decodes it by reading them
 * back by position into the constructor.
 */
package uniffi.vault_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeGeneratorSpec: FfiConverterRustBuffer<GeneratorSpec> {
    override fun read(buf: ByteBuffer): GeneratorSpec {
        // The arguments are positional, so the seven reads must follow the exact order of write
        // below; swapping two booleans would quietly flip options rather than fail.
        return GeneratorSpec(
            FfiConverterUInt.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    /**
     * The total is the 4-byte UInt length plus the six boolean sizes, which matches what write
     * puts into the buffer.
     */
    override fun allocationSize(value: GeneratorSpec) = (
            FfiConverterUInt.allocationSize(value.`length`) +
            FfiConverterBoolean.allocationSize(value.`uppercase`) +
            FfiConverterBoolean.allocationSize(value.`lowercase`) +
            FfiConverterBoolean.allocationSize(value.`digits`) +
            FfiConverterBoolean.allocationSize(value.`symbols`) +
            FfiConverterBoolean.allocationSize(value.`excludeAmbiguous`) +
            FfiConverterBoolean.allocationSize(value.`requireEach`)
    )

    override fun write(value: GeneratorSpec, buf: ByteBuffer) {
            FfiConverterUInt.write(value.`length`, buf)
            FfiConverterBoolean.write(value.`uppercase`, buf)
            FfiConverterBoolean.write(value.`lowercase`, buf)
            FfiConverterBoolean.write(value.`digits`, buf)
            FfiConverterBoolean.write(value.`symbols`, buf)
            FfiConverterBoolean.write(value.`excludeAmbiguous`, buf)
            FfiConverterBoolean.write(value.`requireEach`, buf)
    }
}
