package uniffi.vault_ffi

/**
 * A generated password and its entropy: length × log2(pool size).
 */
data class GeneratedPassword (
    var `password`: kotlin.String,
    var `entropyBits`: kotlin.Double
) {

    companion object
}
