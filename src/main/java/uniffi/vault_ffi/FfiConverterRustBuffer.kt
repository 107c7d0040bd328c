/*
 * Passes buffer-encoded values across as a RustBuffer by sending lift and lower through
 * liftFromRustBuffer and lowerIntoRustBuffer.
 */
package uniffi.vault_ffi

/**
 * @suppress
 */
public interface FfiConverterRustBuffer<KotlinType>: FfiConverter<KotlinType, RustBuffer.ByValue> {
    override fun lift(value: RustBuffer.ByValue): KotlinType {
        return liftFromRustBuffer(value)
    }
    override fun lower(value: KotlinType): RustBuffer.ByValue {
        return lowerIntoRustBuffer(value)
    }
}
