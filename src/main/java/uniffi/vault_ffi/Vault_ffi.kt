/*
 * Bridges Kotlin to the native vault_ffi library through JNA. Each exported function lowers its
 * arguments, passes a fresh status to a UniffiLib.INSTANCE call, checks that status, and only then
 * lifts the raw return, so a failed call throws before any lifting. The trait-interface helpers
 * run the other way, writing Kotlin exceptions into a status. Loading honours a system-property
 * override, and the version and checksum checks throw when the library's interface differs.
 */
package uniffi.vault_ffi

import com.sun.jna.Library
import com.sun.jna.Native
import kotlin.contracts.contract

/**
 * These are the outcome codes stored in UniffiRustCallStatus.code; uniffiCheckCallStatus treats
 * any other byte as an unknown status and throws InternalException.
 */
internal const val UNIFFI_CALL_SUCCESS = 0.toByte()
internal const val UNIFFI_CALL_ERROR = 1.toByte()
internal const val UNIFFI_CALL_UNEXPECTED_ERROR = 2.toByte()

/**
 * The native call inside callback fills in the status, and the check runs only after it returns,
 * so on code 1 or 2 the return value is dropped and an exception propagates instead.
 */
private inline fun <U, E: Exception> uniffiRustCallWithError(errorHandler: UniffiRustCallStatusErrorHandler<E>, callback: (UniffiRustCallStatus) -> U): U {
    var status = UniffiRustCallStatus()
    val return_value = callback(status)
    uniffiCheckCallStatus(errorHandler, status)
    return return_value
}

/**
 * Code 0 returns, code 1 throws the handler's lifted error, and code 2 throws InternalException
 * with the buffer's text, or "Rust panic" if the buffer is empty. Any other code, say 5, throws
 * InternalException("Unknown rust call status: 5").
 */
internal fun <E: Exception> uniffiCheckCallStatus(errorHandler: UniffiRustCallStatusErrorHandler<E>, status: UniffiRustCallStatus) {
    if (status.isSuccess()) {
        return
    } else if (status.isError()) {
        throw errorHandler.lift(status.error_buf)
    } else if (status.isPanic()) {
        // A panic may carry its message in error_buf.
        if (status.error_buf.len > 0) {
            throw InternalException(FfiConverterString.lift(status.error_buf))
        } else {
            throw InternalException("Rust panic")
        }
    } else {
        throw InternalException("Unknown rust call status: ${status.code}")
    }
}

/**
 * Used for calls with no declared error type; code 1 is decoded by
 * UniffiNullRustCallStatusErrorHandler, while panics and unknown codes still raise
 * InternalException.
 */
private inline fun <U> uniffiRustCall(callback: (UniffiRustCallStatus) -> U): U {
    return uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler, callback)
}

/**
 * Runs Kotlin code for a native caller. writeReturn runs only if makeCall returns normally; any
 * Exception is recorded as code 2 with its toString text instead of being thrown across the
 * boundary, and Throwables that are not Exceptions are not caught.
 */
internal fun <T> uniffiTraitInterfaceCall(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
) {
    try {
        writeReturn(makeCall())
    } catch(e: Exception) {
        callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
        callStatus.error_buf = FfiConverterString.lower(e.toString())
    }
}

/**
 * E is reified so the is-check works at runtime: an exception of type E is marked code 1 and
 * lowered by lowerError, and any other Exception becomes code 2 with its toString text.
 */
internal inline fun<T, reified E: Throwable> uniffiTraitInterfaceCallWithError(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
    lowerError: (E) -> RustBuffer.ByValue
) {
    try {
        writeReturn(makeCall())
    } catch(e: Exception) {
        if (e is E) {
            callStatus.code = UNIFFI_CALL_ERROR
            callStatus.error_buf = lowerError(e)
        } else {
            callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
            callStatus.error_buf = FfiConverterString.lower(e.toString())
        }
    }
}
/**
 * For a componentName c the property read is uniffi.component.c.libraryOverride; without it,
 * "vault_ffi" is returned whatever c is.
 */
@Synchronized
internal fun findLibraryName(componentName: String): String {
    val libOverride = System.getProperty("uniffi.component.$componentName.libraryOverride")
    if (libOverride != null) {
        return libOverride
    }
    return "vault_ffi"
}

/**
 * Native.load binds the JNA interface Lib to the name from findLibraryName, so the override
 * applies here.
 */
private inline fun <reified Lib: Library> loadIndirect(
    componentName: String,
): Lib {
    return Native.load<Lib>(findLibraryName(componentName), Lib::class.java)
}
/**
 * Compares the library's reported contract version with the one these bindings expect and throws
 * RuntimeException on any difference.
 */
internal fun uniffiCheckContractApiVersion(lib: IntegrityCheckingUniffiLib) {
    val scaffolding_contract_version = lib.ffi_vault_ffi_uniffi_contract_version()
    if (29 != scaffolding_contract_version) {
        throw RuntimeException("UniFFI contract version mismatch: try cleaning and rebuilding your project")
    }
}
/**
 * Checks run in order, one per exported function and VaultHandle method; the first value that
 * differs from its constant throws, and later checksums are not read.
 */
@Suppress("UNUSED_PARAMETER")
internal fun uniffiCheckApiChecksums(lib: IntegrityCheckingUniffiLib) {
    if (lib.uniffi_vault_ffi_checksum_func_check_master_password_strength() != 31709.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_vault_ffi_checksum_func_core_version() != 18356.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_vault_ffi_checksum_func_create_vault() != 1140.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_vault_ffi_checksum_func_generate_password() != 2667.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_vault_ffi_checksum_func_open_vault() != 46895.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_vault_ffi_checksum_method_vaulthandle_add_entry() != 2572.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_vault_ffi_checksum_method_vaulthandle_change_password() != 59469.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_vault_ffi_checksum_method_vaulthandle_entries() != 43898.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_vault_ffi_checksum_method_vaulthandle_entry() != 30631.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_vault_ffi_checksum_method_vaulthandle_entry_count() != 44591.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_vault_ffi_checksum_method_vaulthandle_export_encrypted() != 22653.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_vault_ffi_checksum_method_vaulthandle_is_dirty() != 2910.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_vault_ffi_checksum_method_vaulthandle_key_locked() != 36959.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_vault_ffi_checksum_method_vaulthandle_path() != 9337.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_vault_ffi_checksum_method_vaulthandle_remove_entry() != 40685.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_vault_ffi_checksum_method_vaulthandle_save() != 18989.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_vault_ffi_checksum_method_vaulthandle_search() != 42865.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_vault_ffi_checksum_method_vaulthandle_search_exact() != 49267.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_vault_ffi_checksum_method_vaulthandle_set_favorite() != 31265.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_vault_ffi_checksum_method_vaulthandle_title() != 198.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_vault_ffi_checksum_method_vaulthandle_updated_at() != 23639.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_vault_ffi_checksum_method_vaulthandle_upsert_entry() != 22180.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_vault_ffi_checksum_method_vaulthandle_vault_id() != 9418.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_vault_ffi_checksum_method_vaulthandle_verify_password() != 64414.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
}
/**
 * Reading UniffiLib.INSTANCE forces its initialization now instead of on the first binding call.
 */
fun uniffiEnsureInitialized() {
    UniffiLib.INSTANCE
}

/**
 * The contract tells the compiler that block runs exactly once, so vals assigned inside it can be
 * read afterward.
 */
@OptIn(kotlin.contracts.ExperimentalContracts::class)
public inline fun <T : Disposable?, R> T.use(block: (T) -> R): R {
    contract {
        callsInPlace(block, kotlin.contracts.InvocationKind.EXACTLY_ONCE)
    }
    try {
        return block(this)
    } finally {
        // Runs whether block returns or throws; a null receiver skips destroy, and any Throwable
        // from destroy is dropped so it cannot replace the block's result or exception.
        try {
            // N.B. our implementation is on the nullable type `Disposable?`.
            this?.destroy()
        } catch (e: Throwable) {
            // swallow
        }
    }
}

/**
 * The forName result is discarded; the choice rests only on whether the lookup throws, and it is
 * made anew on each create call.
 */
internal fun UniffiCleaner.Companion.create(): UniffiCleaner =
    try {
        // Check if java.lang.ref.Cleaner is there, and use that…
        java.lang.Class.forName("java.lang.ref.Cleaner")
        JavaLangRefCleaner()
    } catch (e: ClassNotFoundException) {
        // … otherwise, fall back to our own implementation.
        UniffiJnaCleaner()
    }

/**
 * The password is lowered to a RustBuffer, and the optional-string converter yields null when the
 * library returns no string.
 */
fun `checkMasterPasswordStrength`(`password`: String): String? {
    return FfiConverterOptionalString.lift(uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_vault_ffi_fn_func_check_master_password_strength(FfiConverterString.lower(`password`),_status)
})
}

/**
 * The call takes only the status argument; a code 1 status goes to the null error handler.
 */
fun `coreVersion`(): String {
    return FfiConverterString.lift(uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_vault_ffi_fn_func_core_version(_status)
})
}

/**
 * FfiException's companion acts as the error handler, so a code 1 status surfaces as FfiException;
 * the returned handle is lifted into a VaultHandle only on success.
 */
@Throws(FfiException::class)
fun `createVault`(`path`: String, `password`: String, `profile`: KdfProfile): VaultHandle {
    return FfiConverterTypeVaultHandle.lift(uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_vault_ffi_fn_func_create_vault(FfiConverterString.lower(`path`),FfiConverterString.lower(`password`),FfiConverterTypeKdfProfile.lower(`profile`),_status)
})
}

/**
 * This uses the same error path as createVault, with the spec lowered by
 * FfiConverterTypeGeneratorSpec.
 */
@Throws(FfiException::class)
fun `generatePassword`(`spec`: GeneratorSpec): GeneratedPassword {
    return FfiConverterTypeGeneratedPassword.lift(uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_vault_ffi_fn_func_generate_password(FfiConverterTypeGeneratorSpec.lower(`spec`),_status)
})
}

/**
 * This works like createVault without a profile argument; an error status throws FfiException
 * instead of returning a handle.
 */
@Throws(FfiException::class)
fun `openVault`(`path`: String, `password`: String): VaultHandle {
    return FfiConverterTypeVaultHandle.lift(uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_vault_ffi_fn_func_open_vault(FfiConverterString.lower(`path`),FfiConverterString.lower(`password`),_status)
})
}
