/*
 * Mirrors a native record of a 16-bit Short return value followed by a call status, passed by
 * reference or, through the nested subclass, by value.
 */
package uniffi.vault_ffi

import com.sun.jna.Structure

@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureStructU16(
    @JvmField var returnValue: Short = 0.toShort(),
    @JvmField var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
  class UniffiByValue(
      returnValue: Short = 0.toShort(),
      callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
  ) :
      UniffiForeignFutureStructU16(returnValue, callStatus), Structure.ByValue

  /**
   * Copies both fields from other into this instance.
   */
  internal fun uniffiSetValue(other: UniffiForeignFutureStructU16) {
    returnValue = other.returnValue
    callStatus = other.callStatus
  }
}
