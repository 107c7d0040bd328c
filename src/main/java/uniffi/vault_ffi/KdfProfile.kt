package uniffi.vault_ffi

/**
 * Key derivation cost for a new vault. MOBILE is Argon2id at libsodium's interactive cost
 * (2 passes, 64 MiB), about half a second to a second on a phone. The file records the
 * parameters, so opening uses the ones the vault was made with.
 */
enum class KdfProfile {

    MOBILE;
    companion object
}
