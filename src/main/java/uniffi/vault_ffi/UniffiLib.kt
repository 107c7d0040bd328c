/*
 * Declares through JNA the native entry points of the vault_ffi library and loads the library
 * once, on first use of INSTANCE. Every uniffi_vault_ffi_fn_ and rustbuffer function takes a
 * UniffiRustCallStatus out-parameter last, and each vault-handle method takes the object Pointer
 * first. Non-primitive arguments and results travel as RustBuffer values, and objects travel as
 * raw Pointers. Asynchronous results are driven through a set of poll, cancel, free and complete
 * functions for each result type, all keyed by a Long handle. Before INSTANCE is handed out, the
 * library is loaded once as IntegrityCheckingUniffiLib so that its contract version and checksums
 * can be checked.
 */
package uniffi.vault_ffi

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

// A JNA Library to expose the extern-C FFI definitions.
// This is an implementation detail which will be called internally by the public API.

internal interface UniffiLib : Library {
  companion object {
    /**
     * Kotlin's default lazy runs this block under a lock on first access; if a load or a check
     * throws, the exception reaches that caller, and the next access runs the block again.
     */
    internal val INSTANCE: UniffiLib by lazy {
      // Verify the native library's contract version and checksums before using it
      val lib = Native.load(findLibraryName("vault_ffi"), IntegrityCheckingUniffiLib::class.java)
      uniffiCheckContractApiVersion(lib)
      uniffiCheckApiChecksums(lib)
      // The second load of the same library name produces the UniffiLib binding that callers
      // receive, and it runs only after both checks have returned.
      Native.load(findLibraryName("vault_ffi"), UniffiLib::class.java)
    }
    /**
     * Initialized independently of INSTANCE, because neither block reads the other, so either can
     * be created first.
     */
    internal val CLEANER: UniffiCleaner by lazy {
      UniffiCleaner.create()
    }
  }

  /**
   * Takes and returns a raw Pointer, the same type that create_vault and open_vault return and
   * that every method_vaulthandle function takes first.
   */
  fun uniffi_vault_ffi_fn_clone_vaulthandle(`ptr`: Pointer, 
    uniffi_out_err: UniffiRustCallStatus, 
    ): Pointer
  fun uniffi_vault_ffi_fn_free_vaulthandle(`ptr`: Pointer, 
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
  /**
   * Non-primitive values cross as RustBuffer.ByValue structures, which JNA copies whole into the
   * call rather than passing by reference.
   */
  fun uniffi_vault_ffi_fn_func_check_master_password_strength(`password`: RustBuffer.ByValue, 
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
  fun uniffi_vault_ffi_fn_func_core_version(
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
  /**
   * Unlike the other free functions, create_vault and open_vault return a Pointer, which is the
   * receiver for the method_vaulthandle calls.
   */
  fun uniffi_vault_ffi_fn_func_create_vault(`path`: RustBuffer.ByValue, `password`: RustBuffer.ByValue, `profile`: RustBuffer.ByValue, 
    uniffi_out_err: UniffiRustCallStatus, 
    ): Pointer
  fun uniffi_vault_ffi_fn_func_generate_password(`spec`: RustBuffer.ByValue, 
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
  fun uniffi_vault_ffi_fn_func_open_vault(`path`: RustBuffer.ByValue, `password`: RustBuffer.ByValue, 
    uniffi_out_err: UniffiRustCallStatus, 
    ): Pointer
  fun uniffi_vault_ffi_fn_method_vaulthandle_add_entry(`ptr`: Pointer,`entry`: RustBuffer.ByValue, 
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
  fun uniffi_vault_ffi_fn_method_vaulthandle_change_password(`ptr`: Pointer,`newPassword`: RustBuffer.ByValue, 
    uniffi_out_err: UniffiRustCallStatus, 
    ): Long
  fun uniffi_vault_ffi_fn_method_vaulthandle_entries(`ptr`: Pointer, 
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
  fun uniffi_vault_ffi_fn_method_vaulthandle_entry(`ptr`: Pointer,`id`: RustBuffer.ByValue, 
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
  fun uniffi_vault_ffi_fn_method_vaulthandle_entry_count(`ptr`: Pointer, 
    uniffi_out_err: UniffiRustCallStatus, 
    ): Int
  fun uniffi_vault_ffi_fn_method_vaulthandle_export_encrypted(`ptr`: Pointer,`target`: RustBuffer.ByValue, 
    uniffi_out_err: UniffiRustCallStatus, 
    ): Long
  /**
   * Results declared as Byte carry a single native byte, and the caller's conversion decides what
   * each value means.
   */
  fun uniffi_vault_ffi_fn_method_vaulthandle_is_dirty(`ptr`: Pointer, 
    uniffi_out_err: UniffiRustCallStatus, 
    ): Byte
  fun uniffi_vault_ffi_fn_method_vaulthandle_key_locked(`ptr`: Pointer, 
    uniffi_out_err: UniffiRustCallStatus, 
    ): Byte
  fun uniffi_vault_ffi_fn_method_vaulthandle_path(`ptr`: Pointer, 
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
  fun uniffi_vault_ffi_fn_method_vaulthandle_remove_entry(`ptr`: Pointer,`id`: RustBuffer.ByValue, 
    uniffi_out_err: UniffiRustCallStatus, 
    ): Byte
  fun uniffi_vault_ffi_fn_method_vaulthandle_save(`ptr`: Pointer, 
    uniffi_out_err: UniffiRustCallStatus, 
    ): Long
  fun uniffi_vault_ffi_fn_method_vaulthandle_search(`ptr`: Pointer,`keyword`: RustBuffer.ByValue, 
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
  fun uniffi_vault_ffi_fn_method_vaulthandle_search_exact(`ptr`: Pointer,`keyword`: RustBuffer.ByValue, 
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
  /**
   * The favorite flag is passed as a Byte, so the caller converts it before the call.
   */
  fun uniffi_vault_ffi_fn_method_vaulthandle_set_favorite(`ptr`: Pointer,`id`: RustBuffer.ByValue,`favorite`: Byte, 
    uniffi_out_err: UniffiRustCallStatus, 
    ): Byte
  fun uniffi_vault_ffi_fn_method_vaulthandle_title(`ptr`: Pointer, 
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
  fun uniffi_vault_ffi_fn_method_vaulthandle_updated_at(`ptr`: Pointer, 
    uniffi_out_err: UniffiRustCallStatus, 
    ): Long
  fun uniffi_vault_ffi_fn_method_vaulthandle_upsert_entry(`ptr`: Pointer,`entry`: RustBuffer.ByValue, 
    uniffi_out_err: UniffiRustCallStatus, 
    ): Byte
  fun uniffi_vault_ffi_fn_method_vaulthandle_vault_id(`ptr`: Pointer, 
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
  fun uniffi_vault_ffi_fn_method_vaulthandle_verify_password(`ptr`: Pointer,`password`: RustBuffer.ByValue, 
    uniffi_out_err: UniffiRustCallStatus, 
    ): Byte
  /**
   * The size is a Long, which gives a 64-bit length.
   */
  fun ffi_vault_ffi_rustbuffer_alloc(`size`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
  fun ffi_vault_ffi_rustbuffer_from_bytes(`bytes`: ForeignBytes.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
  fun ffi_vault_ffi_rustbuffer_free(`buf`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
  /**
   * Because buf is passed by value, the native side cannot update the caller's struct; any change
   * to the buffer is visible only through the returned RustBuffer, which replaces buf.
   */
  fun ffi_vault_ffi_rustbuffer_reserve(`buf`: RustBuffer.ByValue,`additional`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
  /**
   * Each result type has four functions keyed by the same Long handle: poll registers callback
   * together with callbackData, cancel and free take only the handle, and complete returns the
   * typed result along with a call status.
   */
  fun ffi_vault_ffi_rust_future_poll_u8(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit
  /**
   * Neither cancel nor free takes a call status, so they return no error information.
   */
  fun ffi_vault_ffi_rust_future_cancel_u8(`handle`: Long,
    ): Unit
  fun ffi_vault_ffi_rust_future_free_u8(`handle`: Long,
    ): Unit
  /**
   * Among the four future functions, only complete takes a call status, so an error result can be
   * reported only through this call.
   */
  fun ffi_vault_ffi_rust_future_complete_u8(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Byte
  /**
   * The signed and unsigned variants of one width share a Kotlin type: u8 and i8 both complete to
   * Byte, u16 and i16 to Short, u32 and i32 to Int, and u64 and i64 to Long.
   */
  fun ffi_vault_ffi_rust_future_poll_i8(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit
  fun ffi_vault_ffi_rust_future_cancel_i8(`handle`: Long,
    ): Unit
  fun ffi_vault_ffi_rust_future_free_i8(`handle`: Long,
    ): Unit
  fun ffi_vault_ffi_rust_future_complete_i8(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Byte
  fun ffi_vault_ffi_rust_future_poll_u16(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit
  fun ffi_vault_ffi_rust_future_cancel_u16(`handle`: Long,
    ): Unit
  fun ffi_vault_ffi_rust_future_free_u16(`handle`: Long,
    ): Unit
  fun ffi_vault_ffi_rust_future_complete_u16(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Short
  fun ffi_vault_ffi_rust_future_poll_i16(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit
  fun ffi_vault_ffi_rust_future_cancel_i16(`handle`: Long,
    ): Unit
  fun ffi_vault_ffi_rust_future_free_i16(`handle`: Long,
    ): Unit
  fun ffi_vault_ffi_rust_future_complete_i16(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Short
  fun ffi_vault_ffi_rust_future_poll_u32(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit
  fun ffi_vault_ffi_rust_future_cancel_u32(`handle`: Long,
    ): Unit
  fun ffi_vault_ffi_rust_future_free_u32(`handle`: Long,
    ): Unit
  fun ffi_vault_ffi_rust_future_complete_u32(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Int
  fun ffi_vault_ffi_rust_future_poll_i32(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit
  fun ffi_vault_ffi_rust_future_cancel_i32(`handle`: Long,
    ): Unit
  fun ffi_vault_ffi_rust_future_free_i32(`handle`: Long,
    ): Unit
  fun ffi_vault_ffi_rust_future_complete_i32(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Int
  fun ffi_vault_ffi_rust_future_poll_u64(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit
  fun ffi_vault_ffi_rust_future_cancel_u64(`handle`: Long,
    ): Unit
  fun ffi_vault_ffi_rust_future_free_u64(`handle`: Long,
    ): Unit
  fun ffi_vault_ffi_rust_future_complete_u64(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Long
  fun ffi_vault_ffi_rust_future_poll_i64(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit
  fun ffi_vault_ffi_rust_future_cancel_i64(`handle`: Long,
    ): Unit
  fun ffi_vault_ffi_rust_future_free_i64(`handle`: Long,
    ): Unit
  fun ffi_vault_ffi_rust_future_complete_i64(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Long
  fun ffi_vault_ffi_rust_future_poll_f32(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit
  fun ffi_vault_ffi_rust_future_cancel_f32(`handle`: Long,
    ): Unit
  fun ffi_vault_ffi_rust_future_free_f32(`handle`: Long,
    ): Unit
  fun ffi_vault_ffi_rust_future_complete_f32(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Float
  fun ffi_vault_ffi_rust_future_poll_f64(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit
  fun ffi_vault_ffi_rust_future_cancel_f64(`handle`: Long,
    ): Unit
  fun ffi_vault_ffi_rust_future_free_f64(`handle`: Long,
    ): Unit
  fun ffi_vault_ffi_rust_future_complete_f64(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Double
  /**
   * Futures that produce objects complete to a Pointer, the same type taken by the
   * method_vaulthandle functions.
   */
  fun ffi_vault_ffi_rust_future_poll_pointer(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit
  fun ffi_vault_ffi_rust_future_cancel_pointer(`handle`: Long,
    ): Unit
  fun ffi_vault_ffi_rust_future_free_pointer(`handle`: Long,
    ): Unit
  fun ffi_vault_ffi_rust_future_complete_pointer(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Pointer
  /**
   * Completes to a RustBuffer.ByValue, the same carrier the synchronous calls above use for
   * non-primitive results.
   */
  fun ffi_vault_ffi_rust_future_poll_rust_buffer(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit
  fun ffi_vault_ffi_rust_future_cancel_rust_buffer(`handle`: Long,
    ): Unit
  fun ffi_vault_ffi_rust_future_free_rust_buffer(`handle`: Long,
    ): Unit
  fun ffi_vault_ffi_rust_future_complete_rust_buffer(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
  fun ffi_vault_ffi_rust_future_poll_void(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit
  fun ffi_vault_ffi_rust_future_cancel_void(`handle`: Long,
    ): Unit
  fun ffi_vault_ffi_rust_future_free_void(`handle`: Long,
    ): Unit
  /**
   * Returns Unit, so the call status is the only outcome it reports.
   */
  fun ffi_vault_ffi_rust_future_complete_void(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
}
