// Small HTTP helpers shared by the stand-in servers: one read request (query, url-encoded form,
// multipart and JSON bodies) and the replies they send back.
package stubs

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import org.json.JSONObject

/** One part of a multipart/form-data body; [filename] is null for plain text fields. */
class Part(val name: String, val filename: String?, val contentType: String?, val bytes: ByteArray) {
    val text: String get() = String(bytes, Charsets.UTF_8)
}

/** A request as the stand-ins see it: everything is read up front. */
class Request(exchange: HttpExchange) {
    val method: String = exchange.requestMethod.uppercase()
    val path: String = exchange.requestURI.path
    val query: Map<String, String> = decodeForm(exchange.requestURI.rawQuery)
    val body: ByteArray = exchange.requestBody.readBytes()
    private val headers = exchange.requestHeaders
    private val contentType = header("Content-Type")

    /** Who fetched: remote address plus User-Agent, to tell viewers apart. */
    val client: String = "${exchange.remoteAddress.address.hostAddress} ${header("User-Agent")}"

    val parts: List<Part> =
        if (contentType.startsWith("multipart/form-data", ignoreCase = true)) parseMultipart() else emptyList()

    /** Text fields of an url-encoded or multipart body. */
    val form: Map<String, String> = when {
        contentType.startsWith("application/x-www-form-urlencoded", ignoreCase = true) ->
            decodeForm(String(body, Charsets.UTF_8))
        else -> parts.filter { it.filename == null }.associate { it.name to it.text }
    }

    fun header(name: String): String = headers.getFirst(name).orEmpty()

    /** A query parameter or, failing that, a body field. */
    fun param(name: String): String? = query[name] ?: form[name]

    fun file(name: String): Part? = parts.firstOrNull { it.name == name && it.filename != null }

    /** The body as a JSON object, or null when it is not one. */
    fun json(): JSONObject? = runCatching { JSONObject(String(body, Charsets.UTF_8)) }.getOrNull()

    private fun parseMultipart(): List<Part> {
        val boundary = contentType.substringAfter("boundary=", "").substringBefore(';').trim('"', ' ')
        if (boundary.isEmpty()) return emptyList()
        val delimiter = "--$boundary".toByteArray()
        val result = mutableListOf<Part>()
        var start = indexOf(body, delimiter, 0)
        while (start >= 0) {
            val headStart = start + delimiter.size
            if (body.size >= headStart + 2 && body[headStart] == '-'.code.toByte() && body[headStart + 1] == '-'.code.toByte()) break
            val headEnd = indexOf(body, "\r\n\r\n".toByteArray(), headStart)
            val next = indexOf(body, "\r\n--$boundary".toByteArray(), headEnd.coerceAtLeast(headStart))
            if (headEnd < 0 || next < 0) break
            val partHeaders = String(body, headStart, headEnd - headStart, Charsets.UTF_8).lines()
            val disposition = partHeaders.firstOrNull { it.startsWith("Content-Disposition", true) }.orEmpty()
            val type = partHeaders.firstOrNull { it.startsWith("Content-Type", true) }?.substringAfter(':')?.trim()
            result += Part(
                name = attribute(disposition, "name").orEmpty(),
                filename = attribute(disposition, "filename"),
                contentType = type,
                bytes = body.copyOfRange(headEnd + 4, next),
            )
            start = next + 2
        }
        return result
    }

    private fun attribute(disposition: String, key: String): String? =
        Regex("""(?:^|;)\s*$key="([^"]*)"""").find(disposition)?.groupValues?.get(1)

    private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
        outer@ for (i in from..data.size - pattern.size) {
            for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
            return i
        }
        return -1
    }
}

/** A reply to send: status, content type and body. */
class Response(val status: Int, val contentType: String, val body: ByteArray)

fun jsonReply(body: JSONObject, status: Int = 200) =
    Response(status, "application/json; charset=utf-8", body.toString().toByteArray(Charsets.UTF_8))

fun bytesReply(bytes: ByteArray, contentType: String) = Response(200, contentType, bytes)

/** Decodes "a=1&b=2" (query strings and url-encoded bodies); later keys win. */
fun decodeForm(raw: String?): Map<String, String> =
    raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val key = it.substringBefore('=')
        val value = it.substringAfter('=', "")
        URLDecoder.decode(key, Charsets.UTF_8) to URLDecoder.decode(value, Charsets.UTF_8)
    }

/** A stand-in for one host. */
fun interface StandIn {
    fun handle(request: Request): Response
}
