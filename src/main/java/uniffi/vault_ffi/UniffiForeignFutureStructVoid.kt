/*
 * Mirrors a native record carrying only a call status, for results without a value; the nested
 * subclass passes it by value.
 */
package uniffi.vault_ffi

import com.sun.jna.Structure

@Structure.FieldOrder("callStatus")
internal open class UniffiForeignFutureStructVoid(
    @JvmField var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
  class UniffiByValue(
      callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
  ) :
      UniffiForeignFutureStructVoid(callStatus), Structure.ByValue

  internal fun uniffiSetValue(other: UniffiForeignFutureStructVoid) {
    callStatus = other.callStatus
  }
}
