package cn.tallano.safevault.ui

import java.net.URI
import java.net.URLDecoder

/** What an otpauth URI gives the TOTP editor. */
internal data class TotpImport(val issuer: String, val accountName: String, val secret: String)

internal fun String.looksLikeOtpAuth(): Boolean = trim().startsWith("otpauth://totp/", ignoreCase = true)

/**
 * Reads `otpauth://totp/ISSUER:ACCOUNT?secret=…&issuer=…` from username, else from url. The issuer
 * parameter wins over the label's prefix. Null when neither parses or the URI has no secret.
 */
internal fun importTotpFromReferences(username: String, url: String): TotpImport? =
    listOf(username, url).firstNotNullOfOrNull { text ->
        runCatching {
            if (!text.looksLikeOtpAuth()) return@runCatching null
            val uri = URI(text.trim())
            val params = uri.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=')) }
            val secret = params["secret"]?.ifBlank { null } ?: return@runCatching null
            val label = decode(uri.rawPath.removePrefix("/"))
            TotpImport(params["issuer"] ?: label.substringBefore(':', "").trim(), label.substringAfter(':').trim(), secret)
        }.getOrNull()
    }

private fun decode(s: String): String = URLDecoder.decode(s, "UTF-8")
