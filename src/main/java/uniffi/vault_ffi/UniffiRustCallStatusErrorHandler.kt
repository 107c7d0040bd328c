package uniffi.vault_ffi

// A handler for the call status returned by Rust.
internal interface UniffiRustCallStatusErrorHandler<E> {
    /**
     * Turns the error buffer of a status with the error code into the exception that gets thrown.
     */
    fun lift(error_buf: RustBuffer.ByValue): E
}
