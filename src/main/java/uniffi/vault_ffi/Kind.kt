package uniffi.vault_ffi

/**
 * The kind of an entry. On the wire it is ordinal + 1, so the order of the constants is fixed.
 */
enum class Kind {

    WEBSITE,
    DOCUMENT,
    APPLICATION,
    OTHER,
    TOTP,
    CUSTOM;
    companion object
}
