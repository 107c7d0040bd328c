/*
 * Wraps a native vault object held through a JNA Pointer and exposes its operations as Kotlin
 * methods. Each method runs its native call inside callWithPointer, which raises a shared call
 * counter so the native object cannot be freed mid-call, gives the block a pointer from
 * uniffiClonePointer, and then turns the raw result into a Kotlin value with an FfiConverter lift.
 * destroy or close removes the count given at creation, and whichever decrement reaches zero runs
 * the registered clean action that frees the native object. Every native call fills a status
 * object, which is checked right after the call and can turn a failure into an exception.
 */
package uniffi.vault_ffi

import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

open class VaultHandle: Disposable, AutoCloseable, VaultHandleInterface
{

    constructor(pointer: Pointer) {
        this.pointer = pointer
        // Registering with UniffiLib.CLEANER pairs this handle with a UniffiCleanAction holding
        // the same pointer; cleanable.clean() later runs that action.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    /**
     * Creates an object with no connected Rust object. Any attempt to actually use
     * an object constructed this way will fail.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noPointer: NoPointer) {
        this.pointer = null
        // The clean action also gets null, so running it skips the free call.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(null))
    }

    // Null only for handles built with NoPointer; uniffiClonePointer dereferences it with !!, so
    // any method on such a handle throws NullPointerException before reaching native code.
    protected val pointer: Pointer?
    protected val cleanable: UniffiCleaner.Cleanable

    // Makes destroy's decrement happen at most once, however many times destroy or close is
    // called.
    private val wasDestroyed = AtomicBoolean(false)
    // Starts at 1 for the handle's own reference, and each call in progress adds 1. Example: one
    // running call gives 2; if destroy runs then, the count falls to 1, and the call's finally
    // block takes it to 0 and frees the object.
    private val callCounter = AtomicLong(1)

    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                // Reached here only when no call is in flight; otherwise the last call to finish
                // does the free.
                cleanable.clean()
            }
        }
    }

    @Synchronized
    override fun close() {
        // Lets the handle work with use { } blocks; closing is the same as destroying.
        this.destroy()
    }

    internal inline fun <R> callWithPointer(block: (ptr: Pointer) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            // Zero means the last reference is already released, so no new call may start.
            val c = this.callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this::class.simpleName} object has already been destroyed")
            }
            // Stops c + 1 from wrapping to Long.MIN_VALUE.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this::class.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the pointer being freed concurrently.
        try {
            // The block gets a fresh reference from uniffiClonePointer rather than the stored
            // pointer; if the clone throws, the finally block still undoes the increment.
            return block(this.uniffiClonePointer())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // When destroy ran during this call, this decrement is the one that reaches zero
                // and frees the object.
                cleanable.clean()
            }
        }
    }

    // Returns a new Rust-side reference to the underlying object.
    fun uniffiClonePointer(): Pointer {
        val status = UniffiRustCallStatus()
        // The clone is checked with the null handler, so a failed clone goes through the shared
        // status check rather than FfiException.
        val result = UniffiLib.INSTANCE.uniffi_vault_ffi_fn_clone_vaulthandle(pointer!!, status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        return result
    }

    // Frees the Rust object; holds only the pointer, not the handle itself.
    private class UniffiCleanAction(private val pointer: Pointer?) : Runnable {
        override fun run() {
            pointer?.let { ptr ->
                val status = UniffiRustCallStatus()
                UniffiLib.INSTANCE.uniffi_vault_ffi_fn_free_vaulthandle(ptr, status)
                // Runs once the free call returns, so a failed free is reported through the same
                // status check as other calls.
                uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
            }
        }
    }

    
    // Returns Unit, so only the status is checked and nothing is lifted.
    override fun addEntry(`entry`: EntryData) =
        callWithPointer {
    val status = UniffiRustCallStatus()
    UniffiLib.INSTANCE.uniffi_vault_ffi_fn_method_vaulthandle_add_entry(
        it,
        FfiConverterTypeEntryData.lower(`entry`),
        status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
    }
    
    @Throws(FfiException::class)
    override fun changePassword(`newPassword`: kotlin.String): kotlin.ULong =
        FfiConverterULong.lift(callWithPointer {
    val status = UniffiRustCallStatus()
    val result = UniffiLib.INSTANCE.uniffi_vault_ffi_fn_method_vaulthandle_change_password(
        it,
        FfiConverterString.lower(`newPassword`),
        status)
    // changePassword, exportEncrypted and save are the only methods here checked with
    // FfiException.ErrorHandler, which lets a native failure surface as the FfiException named in
    // @Throws.
    uniffiCheckCallStatus(FfiException.ErrorHandler, status)
    // The raw value is lifted to ULong only after callWithPointer returns, so the counter is
    // already released when lifting runs.
    result
    })
    
    override fun entries(): List<EntryData> =
        FfiConverterSequenceTypeEntryData.lift(callWithPointer {
    val status = UniffiRustCallStatus()
    val result = UniffiLib.INSTANCE.uniffi_vault_ffi_fn_method_vaulthandle_entries(
        it,
        status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
    result
    })
    
    override fun entry(`id`: kotlin.String): EntryData? =
        FfiConverterOptionalTypeEntryData.lift(callWithPointer {
    val status = UniffiRustCallStatus()
    val result = UniffiLib.INSTANCE.uniffi_vault_ffi_fn_method_vaulthandle_entry(
        it,
        FfiConverterString.lower(`id`),
        status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
    result
    })
    
    override fun entryCount(): kotlin.UInt =
        FfiConverterUInt.lift(callWithPointer {
    val status = UniffiRustCallStatus()
    val result = UniffiLib.INSTANCE.uniffi_vault_ffi_fn_method_vaulthandle_entry_count(
        it,
        status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
    result
    })
    
    @Throws(FfiException::class)
    override fun exportEncrypted(`target`: kotlin.String): kotlin.ULong =
        FfiConverterULong.lift(callWithPointer {
    val status = UniffiRustCallStatus()
    val result = UniffiLib.INSTANCE.uniffi_vault_ffi_fn_method_vaulthandle_export_encrypted(
        it,
        FfiConverterString.lower(`target`),
        status)
    // Uses the FfiException handler, so a failed export throws instead of returning a value.
    uniffiCheckCallStatus(FfiException.ErrorHandler, status)
    result
    })
    
    override fun isDirty(): kotlin.Boolean =
        FfiConverterBoolean.lift(callWithPointer {
    val status = UniffiRustCallStatus()
    val result = UniffiLib.INSTANCE.uniffi_vault_ffi_fn_method_vaulthandle_is_dirty(
        it,
        status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
    result
    })
    
    override fun keyLocked(): kotlin.Boolean =
        FfiConverterBoolean.lift(callWithPointer {
    val status = UniffiRustCallStatus()
    val result = UniffiLib.INSTANCE.uniffi_vault_ffi_fn_method_vaulthandle_key_locked(
        it,
        status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
    result
    })
    
    override fun path(): kotlin.String =
        FfiConverterString.lift(callWithPointer {
    val status = UniffiRustCallStatus()
    val result = UniffiLib.INSTANCE.uniffi_vault_ffi_fn_method_vaulthandle_path(
        it,
        status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
    result
    })
    
    override fun removeEntry(`id`: kotlin.String): kotlin.Boolean =
        FfiConverterBoolean.lift(callWithPointer {
    val status = UniffiRustCallStatus()
    val result = UniffiLib.INSTANCE.uniffi_vault_ffi_fn_method_vaulthandle_remove_entry(
        it,
        FfiConverterString.lower(`id`),
        status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
    result
    })
    
    @Throws(FfiException::class)
    override fun save(): kotlin.ULong =
        FfiConverterULong.lift(callWithPointer {
    val status = UniffiRustCallStatus()
    val result = UniffiLib.INSTANCE.uniffi_vault_ffi_fn_method_vaulthandle_save(
        it,
        status)
    // Only the status decides failure; a returned ULong means the status check passed.
    uniffiCheckCallStatus(FfiException.ErrorHandler, status)
    result
    })
    
    override fun search(`keyword`: kotlin.String): List<EntryData> =
        FfiConverterSequenceTypeEntryData.lift(callWithPointer {
    val status = UniffiRustCallStatus()
    val result = UniffiLib.INSTANCE.uniffi_vault_ffi_fn_method_vaulthandle_search(
        it,
        FfiConverterString.lower(`keyword`),
        status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
    result
    })
    
    override fun searchExact(`keyword`: kotlin.String): List<EntryData> =
        FfiConverterSequenceTypeEntryData.lift(callWithPointer {
    val status = UniffiRustCallStatus()
    val result = UniffiLib.INSTANCE.uniffi_vault_ffi_fn_method_vaulthandle_search_exact(
        it,
        FfiConverterString.lower(`keyword`),
        status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
    result
    })
    
    override fun setFavorite(`id`: kotlin.String, `favorite`: kotlin.Boolean): kotlin.Boolean =
        FfiConverterBoolean.lift(callWithPointer {
    val status = UniffiRustCallStatus()
    val result = UniffiLib.INSTANCE.uniffi_vault_ffi_fn_method_vaulthandle_set_favorite(
        it,
        FfiConverterString.lower(`id`),
        FfiConverterBoolean.lower(`favorite`),
        status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
    result
    })
    
    override fun title(): kotlin.String =
        FfiConverterString.lift(callWithPointer {
    val status = UniffiRustCallStatus()
    val result = UniffiLib.INSTANCE.uniffi_vault_ffi_fn_method_vaulthandle_title(
        it,
        status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
    result
    })
    
    override fun updatedAt(): kotlin.Long =
        FfiConverterLong.lift(callWithPointer {
    val status = UniffiRustCallStatus()
    val result = UniffiLib.INSTANCE.uniffi_vault_ffi_fn_method_vaulthandle_updated_at(
        it,
        status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
    result
    })
    
    // Unlike addEntry, which returns nothing, upsertEntry lifts a Boolean result from native code.
    override fun upsertEntry(`entry`: EntryData): kotlin.Boolean =
        FfiConverterBoolean.lift(callWithPointer {
    val status = UniffiRustCallStatus()
    val result = UniffiLib.INSTANCE.uniffi_vault_ffi_fn_method_vaulthandle_upsert_entry(
        it,
        FfiConverterTypeEntryData.lower(`entry`),
        status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
    result
    })
    
    override fun vaultId(): kotlin.String =
        FfiConverterString.lift(callWithPointer {
    val status = UniffiRustCallStatus()
    val result = UniffiLib.INSTANCE.uniffi_vault_ffi_fn_method_vaulthandle_vault_id(
        it,
        status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
    result
    })
    
    override fun verifyPassword(`password`: kotlin.String): kotlin.Boolean =
        FfiConverterBoolean.lift(callWithPointer {
    val status = UniffiRustCallStatus()
    val result = UniffiLib.INSTANCE.uniffi_vault_ffi_fn_method_vaulthandle_verify_password(
        it,
        FfiConverterString.lower(`password`),
        status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
    result
    })

    companion object
    
}
