package uniffi.vault_ffi

import com.sun.jna.Library

/**
 * The library opened only to check it before use: the contract version and one checksum per
 * function and method (uniffiCheckContractApiVersion, uniffiCheckApiChecksums).
 */
internal interface IntegrityCheckingUniffiLib : Library {
  fun uniffi_vault_ffi_checksum_func_check_master_password_strength(
  ): Short
  fun uniffi_vault_ffi_checksum_func_core_version(
  ): Short
  fun uniffi_vault_ffi_checksum_func_create_vault(
  ): Short
  fun uniffi_vault_ffi_checksum_func_generate_password(
  ): Short
  fun uniffi_vault_ffi_checksum_func_open_vault(
  ): Short
  fun uniffi_vault_ffi_checksum_method_vaulthandle_add_entry(
  ): Short
  fun uniffi_vault_ffi_checksum_method_vaulthandle_change_password(
  ): Short
  fun uniffi_vault_ffi_checksum_method_vaulthandle_entries(
  ): Short
  fun uniffi_vault_ffi_checksum_method_vaulthandle_entry(
  ): Short
  fun uniffi_vault_ffi_checksum_method_vaulthandle_entry_count(
  ): Short
  fun uniffi_vault_ffi_checksum_method_vaulthandle_export_encrypted(
  ): Short
  fun uniffi_vault_ffi_checksum_method_vaulthandle_is_dirty(
  ): Short
  fun uniffi_vault_ffi_checksum_method_vaulthandle_key_locked(
  ): Short
  fun uniffi_vault_ffi_checksum_method_vaulthandle_path(
  ): Short
  fun uniffi_vault_ffi_checksum_method_vaulthandle_remove_entry(
  ): Short
  fun uniffi_vault_ffi_checksum_method_vaulthandle_save(
  ): Short
  fun uniffi_vault_ffi_checksum_method_vaulthandle_search(
  ): Short
  fun uniffi_vault_ffi_checksum_method_vaulthandle_search_exact(
  ): Short
  fun uniffi_vault_ffi_checksum_method_vaulthandle_set_favorite(
  ): Short
  fun uniffi_vault_ffi_checksum_method_vaulthandle_title(
  ): Short
  fun uniffi_vault_ffi_checksum_method_vaulthandle_updated_at(
  ): Short
  fun uniffi_vault_ffi_checksum_method_vaulthandle_upsert_entry(
  ): Short
  fun uniffi_vault_ffi_checksum_method_vaulthandle_vault_id(
  ): Short
  fun uniffi_vault_ffi_checksum_method_vaulthandle_verify_password(
  ): Short
  fun ffi_vault_ffi_uniffi_contract_version(
  ): Int
}
