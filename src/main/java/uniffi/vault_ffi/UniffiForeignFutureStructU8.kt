/*
 * Mirrors a native record of a single Byte return value and a call status, with a nested subclass
 * that JNA passes by value rather than by pointer.
 */
package uniffi.vault_ffi

import com.sun.jna.Structure

@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureStructU8(
    @JvmField var returnValue: Byte = 0.toByte(),
    @JvmField var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
  class UniffiByValue(
      returnValue: Byte = 0.toByte(),
      callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
  ) :
      UniffiForeignFutureStructU8(returnValue, callStatus), Structure.ByValue

  /**
   * Copies both fields from other.
   */
  internal fun uniffiSetValue(other: UniffiForeignFutureStructU8) {
    returnValue = other.returnValue
    callStatus = other.callStatus
  }
}
