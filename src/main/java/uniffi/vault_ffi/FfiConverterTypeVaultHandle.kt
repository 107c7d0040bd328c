/*
 * Passes a VaultHandle across the boundary as a native pointer, either directly through lower and
 * lift or inside a buffer as an 8-byte long address.
 */
package uniffi.vault_ffi

import com.sun.jna.Pointer

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterTypeVaultHandle: FfiConverter<VaultHandle, Pointer> {
    override fun lower(value: VaultHandle): Pointer = value.uniffiClonePointer()

    override fun lift(value: Pointer): VaultHandle {
        return VaultHandle(value)
    }

    override fun read(buf: ByteBuffer): VaultHandle {
        // Pointers are always read as 8 bytes.
        return lift(Pointer(buf.getLong()))
    }

    override fun allocationSize(value: VaultHandle) = 8UL

    override fun write(value: VaultHandle, buf: ByteBuffer) {
        // Pointers are always written as 8 bytes.
        buf.putLong(Pointer.nativeValue(lower(value)))
    }
}
