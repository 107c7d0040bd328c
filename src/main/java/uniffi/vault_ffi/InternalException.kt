package uniffi.vault_ffi

/**
 * A failure the bindings did not declare: an unexpected-error status (its message comes from the
 * native side) or an error status on a call with no error type.
 */
class InternalException(message: String) : kotlin.Exception(message)
