package uniffi.vault_ffi

/**
 * Rules for generatePassword: the length and which character sets to draw from. excludeAmbiguous
 * drops 0 O 1 l I; requireEach puts at least one character of every chosen set in.
 */
data class GeneratorSpec (
    var `length`: kotlin.UInt,
    var `uppercase`: kotlin.Boolean,
    var `lowercase`: kotlin.Boolean,
    var `digits`: kotlin.Boolean,
    var `symbols`: kotlin.Boolean,
    var `excludeAmbiguous`: kotlin.Boolean,
    var `requireEach`: kotlin.Boolean
) {

    companion object
}
