/*
 * Mirrors a native record of a 64-bit Long return value and a call status, with a nested by-value
 * subclass for passing it whole.
 */
package uniffi.vault_ffi

import com.sun.jna.Structure

@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureStructU64(
    @JvmField var returnValue: Long = 0L,
    @JvmField var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
  class UniffiByValue(
      returnValue: Long = 0L,
      callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
  ) :
      UniffiForeignFutureStructU64(returnValue, callStatus), Structure.ByValue

  /**
   * Overwrites both fields with those of other.
   */
  internal fun uniffiSetValue(other: UniffiForeignFutureStructU64) {
    returnValue = other.returnValue
    callStatus = other.callStatus
  }
}
