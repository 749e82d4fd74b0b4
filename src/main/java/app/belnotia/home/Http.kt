/*
 * Helpers for com.sun.net.httpserver handlers. They send JSON or raw byte bodies, add permissive
 * CORS headers, and extract a bearer token or a percent-decoded query parameter from a request.
 */
package app.belnotia.home

import com.sun.net.httpserver.HttpExchange
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets

/** Respuestas HTTP y lectura de parámetros. */
object Http {
    fun send(ex: HttpExchange, code: Int, json: String) =
        sendBytes(ex, code, "application/json; charset=utf-8", json.toByteArray(StandardCharsets.UTF_8))

    fun sendBytes(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders["Content-Type"] = type
        // HEAD requests and empty bodies send length -1, which means no body follows. Otherwise
        // the exact byte count is declared before the bytes are written.
        if (ex.requestMethod.equals("HEAD", ignoreCase = true) || body.isEmpty()) {
            ex.sendResponseHeaders(code, -1)
        } else {
            ex.sendResponseHeaders(code, body.size.toLong())
            ex.responseBody.write(body)
        }
    }

    /** Cabeceras CORS para que otras páginas puedan llamar a esta API. */
    fun cors(ex: HttpExchange) {
        val h = ex.responseHeaders
        h["Access-Control-Allow-Origin"] = "*"
        h["Access-Control-Allow-Methods"] = "GET, HEAD, POST, OPTIONS"
        h["Access-Control-Allow-Headers"] = "Authorization, Range, If-None-Match, Content-Type"
        h["Access-Control-Expose-Headers"] = "Content-Range, Content-Length, Accept-Ranges, ETag, Content-Type"
        h["Access-Control-Max-Age"] = "600"
    }

    /** El token va en "Authorization: Bearer" o, si no, en el parámetro t de la query. */
    fun token(ex: HttpExchange): String? {
        // A Bearer header wins. If its value is empty, the result is null with no fallback to the
        // query; other schemes fall through to parameter t.
        ex.requestHeaders.getFirst("Authorization")?.trim()?.let {
            if (it.startsWith("Bearer ", ignoreCase = true))
                return it.substring(7).trim().ifEmpty { null }
        }
        return query(ex.requestURI.rawQuery, "t")
    }

    /**
     * Only the first pair with a matching name counts. Plus becomes a space before decoding, and
     * an empty value or a failed decode gives null, so "t=a%20b+c" yields "a b c".
     */
    fun query(raw: String?, key: String): String? =
        raw?.split('&')?.firstOrNull { it.startsWith("$key=") }
            ?.substringAfter('=')?.let { pctDecode(it.replace('+', ' ')) }?.ifEmpty { null }

    fun pctDecode(s: String): String? {
        if ('%' !in s) return s
        val out = ByteArrayOutputStream(s.length)
        var i = 0
        while (i < s.length) {
            val c = s[i]
            if (c == '%') {
                // A truncated escape such as a trailing "%4", or one with non-hex digits, makes
                // the whole result null.
                if (i + 3 > s.length) return null
                val b = s.substring(i + 1, i + 3).toIntOrNull(16) ?: return null
                out.write(b); i += 3
            } else {
                out.write(c.toString().toByteArray(StandardCharsets.UTF_8)); i++
            }
        }
        // The default decoder reports malformed input rather than replacing it, so escapes that
        // form invalid UTF-8 give null.
        return runCatching {
            StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(out.toByteArray())).toString()
        }.getOrNull()
    }
}
