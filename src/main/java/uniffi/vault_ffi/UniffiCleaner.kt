package uniffi.vault_ffi

/**
 * Runs a clean-up task once its object is unreachable, or earlier through Cleanable.clean().
 * The implementation is picked by UniffiCleaner.create() in Vault_ffi.kt.
 */
interface UniffiCleaner {
    interface Cleanable {
        fun clean()
    }

    fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable

    /**
     * Empty companion so create() can be added to it as an extension.
     */
    companion object
}
