// Stand-in for the CRS platform server the app syncs with (it cannot be had): a small working
// replacement written from the app's own calls (DefaultCrsPlatformSyncDataSource), serving on
// 127.0.0.1. Authorize issues one-time codes, token trades them for bearer tokens, upload_daily
// stores the posted days and biotime/now answers from the last day uploaded. The platform account
// is the client id a token was issued to: every token of one client sees that client's days.
package com.garverex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.time.Duration
import java.time.Instant
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class CrsPlatformStandIn(port: Int = 0) : AutoCloseable {

    /** One uploaded day: the posted fields (strings unquoted, other values as sent) and when it arrived. */
    data class Day(val fields: Map<String, String>, val receivedAt: Instant)

    private class Grant(val clientId: String, val redirectUri: String, val scope: String)
    private class Token(val clientId: String, val scope: String, val expiresAt: Instant)

    private val codes = ConcurrentHashMap<String, Grant>()
    private val tokens = ConcurrentHashMap<String, Token>()
    private val days = ConcurrentHashMap<String, MutableList<Day>>()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/") { exchange -> exchange.use { handle(it) } }
        start()
    }

    val baseUrl: String = "http://127.0.0.1:${server.address.port}"

    /** The days the client has uploaded, oldest first. */
    fun daysOf(clientId: String): List<Day> = days[clientId].orEmpty().toList()

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val route = exchange.requestMethod + " " + exchange.requestURI.path
        when (route) {
            "GET $AUTHORIZE_PATH" -> authorize(exchange)
            "POST $TOKEN_PATH" -> token(exchange)
            "POST $UPLOAD_PATH" -> withToken(exchange) { token -> upload(exchange, token) }
            "GET $BIOTIME_NOW_PATH" -> withToken(exchange) { token -> bioTimeNow(exchange, token) }
            else -> exchange.message(404, "No such endpoint: $route")
        }
    }

    private fun authorize(exchange: HttpExchange) {
        val query = formFields(exchange.requestURI.rawQuery.orEmpty())
        val clientId = query["client_id"].orEmpty()
        val redirectUri = query["redirect_uri"].orEmpty()
        if (clientId.isBlank() || redirectUri.isBlank()) {
            return exchange.message(400, "client_id and redirect_uri are required.")
        }
        val code = UUID.randomUUID().toString().replace("-", "")
        codes[code] = Grant(clientId, redirectUri, query["scope"] ?: READ_BIOTIME)
        val state = query["state"]?.let { "&state=" + encode(it) }.orEmpty()
        val separator = if ('?' in redirectUri) '&' else '?'
        exchange.responseHeaders.add("Location", "$redirectUri${separator}code=$code$state")
        exchange.sendResponseHeaders(302, -1)
    }

    private fun token(exchange: HttpExchange) {
        val form = formFields(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        if (form["grant_type"] != "authorization_code") {
            return exchange.message(400, "Only grant_type=authorization_code is supported.")
        }
        if (form["client_secret"].isNullOrBlank()) {
            return exchange.message(401, "client_secret is required.")
        }
        // A code is good once, for the client and redirect URI it was issued to.
        val grant = form["code"]?.let { codes.remove(it) }
        if (grant == null || grant.clientId != form["client_id"] || grant.redirectUri != form["redirect_uri"]) {
            return exchange.message(400, "The authorization code is invalid, used or was issued to another client.")
        }
        val accessToken = UUID.randomUUID().toString().replace("-", "")
        tokens[accessToken] = Token(grant.clientId, grant.scope, Instant.now().plusSeconds(TOKEN_LIFETIME_SECONDS))
        exchange.json(
            200,
            "{\"access_token\":\"$accessToken\",\"expires_in\":$TOKEN_LIFETIME_SECONDS,\"scope\":${quote(grant.scope)}}",
        )
    }

    private fun upload(exchange: HttpExchange, token: Token) {
        val fields = flatJsonFields(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            ?: return exchange.message(400, "The body must be a JSON object.")
        val date = fields["date"]
        val bioTime = fields["BiologicalTime"]?.let(::parseTime)
        if (date.isNullOrBlank() || bioTime == null) {
            return exchange.message(422, "date and BiologicalTime (HH:mm) are required.")
        }
        days.computeIfAbsent(token.clientId) { mutableListOf() }.add(Day(fields, Instant.now()))
        exchange.json(200, "{\"stored\":true,\"date\":${quote(date)}}")
    }

    // The uploaded BiologicalTime is the anchor; BioTime runs on with the clock from its arrival.
    private fun bioTimeNow(exchange: HttpExchange, token: Token) {
        val last = days[token.clientId]?.lastOrNull()
            ?: return exchange.message(404, "No day has been uploaded for this account yet.")
        val anchor = parseTime(last.fields.getValue("BiologicalTime"))!!
        val minutesSinceAnchor = Duration.between(last.receivedAt, Instant.now()).toMinutes()
        exchange.json(
            200,
            "{\"biotime_now\":\"${anchor.plusMinutes(minutesSinceAnchor).format(HH_MM)}\"," +
                "\"anchor_biotime\":\"${anchor.format(HH_MM)}\"," +
                "\"anchor_updated_at_utc\":\"${last.receivedAt.truncatedTo(ChronoUnit.SECONDS)}\"," +
                "\"minutes_since_anchor\":$minutesSinceAnchor}",
        )
    }

    private fun withToken(exchange: HttpExchange, action: (Token) -> Unit) {
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val token = bearer?.let { tokens[it] }
        when {
            token == null -> exchange.message(401, "Unknown access token.")
            token.expiresAt.isBefore(Instant.now()) -> exchange.message(401, "The access token has expired.")
            else -> action(token)
        }
    }

    private fun HttpExchange.message(status: Int, text: String) = json(status, "{\"message\":${quote(text)}}")

    private fun HttpExchange.json(status: Int, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.write(bytes)
    }

    companion object {
        const val AUTHORIZE_PATH = "/connect/authorize.php"
        const val TOKEN_PATH = "/connect/token.php"
        const val UPLOAD_PATH = "/api/upload_daily.php"
        const val BIOTIME_NOW_PATH = "/api/v1/biotime/now.php"
        const val READ_BIOTIME = "read:biotime"
        const val TOKEN_LIFETIME_SECONDS = 3600L
        private val HH_MM = DateTimeFormatter.ofPattern("HH:mm")

        private fun encode(value: String) = URLEncoder.encode(value, Charsets.UTF_8)

        private fun formFields(text: String): Map<String, String> =
            text.split('&').filter { '=' in it }.associate { pair ->
                URLDecoder.decode(pair.substringBefore('='), Charsets.UTF_8) to
                    URLDecoder.decode(pair.substringAfter('='), Charsets.UTF_8)
            }

        private fun parseTime(text: String): LocalTime? = runCatching { LocalTime.parse(text) }.getOrNull()

        private fun quote(text: String) = "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

        // A JSON string's value (escapes other than \" \/ \\ are kept as sent), or the raw value.
        private fun unquote(raw: String): String =
            if (raw.length >= 2 && raw.startsWith('"')) {
                raw.substring(1, raw.length - 1).replace("\\\"", "\"").replace("\\/", "/").replace("\\\\", "\\")
            } else {
                raw
            }

        // The flat object the app posts: string, number, true/false/null values. A key may repeat
        // (the app sends two blank keys): the last one stays. Null when the text is no such object.
        private val MEMBER = Regex("\\s*(\"(?:[^\"\\\\]|\\\\.)*\")\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|[-+.\\w]+)\\s*(,|})")

        private fun flatJsonFields(text: String): Map<String, String>? {
            val body = text.trim()
            if (!body.startsWith('{')) return null
            val fields = linkedMapOf<String, String>()
            if (body.removePrefix("{").trim() == "}") return fields
            var position = 1
            while (position < body.length) {
                val match = MEMBER.matchAt(body, position) ?: return null
                fields[unquote(match.groupValues[1])] = unquote(match.groupValues[2])
                position = match.range.last + 1
                if (match.groupValues[3] == "}") return fields.takeIf { body.substring(position).isBlank() }
            }
            return null
        }

        /** Starts the stand-in on a free loopback port (or the port given) and serves until stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            val standIn = CrsPlatformStandIn(args.firstOrNull()?.toInt() ?: 0)
            println("CRS platform stand-in: ${standIn.baseUrl}")
            Thread.currentThread().join()
        }
    }
}
