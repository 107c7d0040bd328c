package uniffi.vault_ffi

/**
 * Passed to an object's secondary constructor to build it with no native object behind it.
 */
object NoPointer
