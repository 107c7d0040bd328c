package uniffi.vault_ffi

/**
 * The vault core's errors. FfiConverterTypeFfiError numbers the variants from 1 in this order.
 * message is meant for the user; the variants with `why` carry the native side's Chinese text.
 */
sealed class FfiException: kotlin.Exception() {

    class BadPassword(
        ) : FfiException() {
        override val message
            get() = "主密码错误"
    }

    class NotAVault(
        ) : FfiException() {
        override val message
            get() = "不是密码库文件"
    }

    class Corrupt(
        val `why`: kotlin.String
        ) : FfiException() {
        override val message
            get() = `why`
    }

    class Unsupported(
        val `why`: kotlin.String
        ) : FfiException() {
        override val message
            get() = `why`
    }

    class InvalidInput(
        val `why`: kotlin.String
        ) : FfiException() {
        override val message
            get() = `why`
    }

    class Io(
        val `why`: kotlin.String
        ) : FfiException() {
        override val message
            get() = `why`
    }

    class Crypto(
        val `why`: kotlin.String
        ) : FfiException() {
        override val message
            get() = `why`
    }

    /**
     * Lifts the error buffer of a status with the error code. Calls name it both as
     * `FfiException` and as `FfiException.ErrorHandler`.
     */
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<FfiException> {
        override fun lift(error_buf: RustBuffer.ByValue): FfiException = FfiConverterTypeFfiError.lift(error_buf)
    }
}
