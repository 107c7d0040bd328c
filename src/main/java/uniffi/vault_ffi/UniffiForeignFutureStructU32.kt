/*
 * Mirrors a native record of a 32-bit Int return value followed by a call status; the nested
 * subclass marks it for passing by value.
 */
package uniffi.vault_ffi

import com.sun.jna.Structure

/**
 * Field order fixes the native layout: value first, status second.
 */
@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureStructU32(
    @JvmField var returnValue: Int = 0,
    @JvmField var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
  class UniffiByValue(
      returnValue: Int = 0,
      callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
  ) :
      UniffiForeignFutureStructU32(returnValue, callStatus), Structure.ByValue

  internal fun uniffiSetValue(other: UniffiForeignFutureStructU32) {
    returnValue = other.returnValue
    callStatus = other.callStatus
  }
}
