/*
 * Serializes FieldData into a byte buffer as name, value and secret, in that order, and reads them
 * back in the same order; allocationSize adds the three field sizes so a buffer can be sized
 * before write fills it.
 */
package uniffi.vault_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeFieldData: FfiConverterRustBuffer<FieldData> {
    override fun read(buf: ByteBuffer): FieldData {
        return FieldData(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    override fun allocationSize(value: FieldData) = (
            FfiConverterString.allocationSize(value.`name`) +
            FfiConverterString.allocationSize(value.`value`) +
            FfiConverterBoolean.allocationSize(value.`secret`)
    )

    override fun write(value: FieldData, buf: ByteBuffer) {
            FfiConverterString.write(value.`name`, buf)
            FfiConverterString.write(value.`value`, buf)
            FfiConverterBoolean.write(value.`secret`, buf)
    }
}
