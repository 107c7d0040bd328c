/*
 * JNA callback receiving a Long data value and a poll-result byte.
 */
package uniffi.vault_ffi

import com.sun.jna.Callback

internal interface UniffiRustFutureContinuationCallback : com.sun.jna.Callback {
    fun callback(`data`: Long,pollResult: Byte,)
}
