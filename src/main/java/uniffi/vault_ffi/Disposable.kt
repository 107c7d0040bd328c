package uniffi.vault_ffi

/**
 * Something that holds a native object and releases it in destroy(). The `use` helper in
 * Vault_ffi.kt calls destroy() when its block ends.
 */
interface Disposable {
    fun destroy()
}
