// Stand-in for the parking REST API (cannot be had here): in-memory server on 127.0.0.1, seeded from seed.json, with a plain sign-in/token stand-in.
package io.parking.stub

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.UUID
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Serves the endpoints of the app's Retrofit services from the data in [seedFile] (path relative to
 * the project directory, or the system property parking.api.seed). Each start reloads the seed.
 */
class ParkingApiServer(
    private val seedFile: File = File(System.getProperty("parking.api.seed", "stubs/io/parking/stub/seed.json"))
) {

    /** An error answer: HTTP [status], and the error [type] and message in the body. */
    class ApiError(val status: Int, val type: String, message: String) : Exception(message)

    /** One list page: its items, and the count of all matches for X-Total-Count. */
    class Page(val items: List<JsonElement>, val total: Int)

    class Req(val query: Map<String, String>, val body: JsonObject, val path: List<String>, val user: JsonObject?) {
        fun id(i: Int) = path[i].toLongOrNull() ?: throw ApiError(404, "NOT_FOUND", "Not found: ${path[i]}")
    }

    private class Route(val method: String, path: String, val signedIn: Boolean, val handler: (Req) -> Any?) {
        val regex = Regex(path.replace("{id}", "([^/]+)"))
    }

    private val gson = GsonBuilder().serializeNulls().create()
    private var server: HttpServer? = null
    private var db = JsonObject()
    private var nextId = 1000L

    /** Issued tokens: access, id and refresh token values to the signed-in user's id. */
    private val tokens = HashMap<String, Long>()
    private val refreshTokens = HashMap<String, Long>()

    private val routes = listOf(
        Route("GET", "/v1/parking/zones", false, ::zones),
        Route("GET", "/v1/parking/zones/{id}", false) { zoneWithAvailability(it.id(0)) },
        Route("GET", "/v1/parking/zones/{id}/spaces", false, ::spaces),
        Route("GET", "/v1/parking/zones/{id}/spaces/{id}", false) { spaceWithAvailability(it.id(0), it.id(1)) },
        Route("POST", "/v1/auth/token", false, ::signIn),
        Route("POST", "/v1/auth/refresh", false, ::refresh)
    )

    /** Loads the seed and listens on 127.0.0.1:[port] (0 picks a free port); returns the bound port. */
    fun start(port: Int = 0): Int {
        db = JsonParser.parseString(seedFile.readText()).asJsonObject
        tokens.clear()
        refreshTokens.clear()
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        return s.address.port
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        var status = 200
        var out: Any?
        try {
            val uri = exchange.requestURI
            val path = uri.path.trimEnd('/')
            val route = routes.firstOrNull { it.method == exchange.requestMethod && it.regex.matches(path) }
                ?: throw ApiError(404, "NOT_FOUND", "No such endpoint: ${exchange.requestMethod} $path")
            val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
            val user = if (route.signedIn) signedInUser(exchange.requestHeaders.getFirst("Authorization")) else null
            out = route.handler(Req(query(uri.rawQuery), body, route.regex.matchEntire(path)!!.groupValues.drop(1), user))
            if (out is Page) {
                exchange.responseHeaders.add("X-Total-Count", out.total.toString())
                out = out.items
            }
        } catch (e: ApiError) {
            status = e.status
            out = error(e.type, e.message)
        } catch (e: RuntimeException) {
            status = 400
            out = error("BAD_REQUEST", e.toString())
        }
        val bytes = gson.toJson(out).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun error(type: String, message: String?) = JsonObject().apply {
        addProperty("error", type)
        addProperty("message", message)
    }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

    private fun list(name: String): JsonArray = db.getAsJsonArray(name) ?: JsonArray().also { db.add(name, it) }

    private fun objects(name: String) = list(name).map { it.asJsonObject }

    private fun JsonObject.str(name: String): String? = get(name)?.takeUnless { it.isJsonNull }?.asString

    private fun JsonObject.num(name: String) = get(name)?.takeUnless { it.isJsonNull }?.asDouble

    private fun JsonObject.obj(name: String): JsonObject = getAsJsonObject(name) ?: JsonObject()

    private fun JsonObject.flag(name: String) = get(name)?.takeUnless { it.isJsonNull }?.asBoolean ?: false

    private fun page(items: List<JsonElement>, req: Req, defaultLimit: Int = Int.MAX_VALUE): Page {
        val offset = req.query["offset"]?.toInt() ?: 0
        val limit = req.query["limit"]?.toInt() ?: defaultLimit
        return Page(items.drop(offset).take(limit), items.size)
    }

    private fun zone(id: Long) = objects("zones").firstOrNull { it.num("id")?.toLong() == id }
        ?: throw ApiError(404, "NOT_FOUND", "Zone $id not found")

    private fun space(zoneId: Long, id: Long) = objects("spaces").firstOrNull {
        it.num("id")?.toLong() == id && it.num("zone_id")?.toLong() == zoneId
    } ?: throw ApiError(404, "NOT_FOUND", "Space $id not found in zone $zoneId")

    /** Great-circle distance in metres. */
    private fun metres(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        fun rad(d: Double) = Math.toRadians(d)
        val h = sin(rad(lat2 - lat1) / 2).pow(2) + cos(rad(lat1)) * cos(rad(lat2)) * sin(rad(lng2 - lng1) / 2).pow(2)
        return 2 * 6_371_000 * asin(sqrt(h))
    }

    /** By number (a list, several zones may share one), or nearby lat/lng within distance metres, nearest first. */
    private fun zones(req: Req): Page {
        req.query["number"]?.let { number -> return page(objects("zones").filter { it.str("number") == number }, req) }
        val lat = req.query["lat"]?.toDouble() ?: throw ApiError(400, "ARGUMENT_MISSING", "lat and lng, or number, required")
        val lng = req.query["lng"]?.toDouble() ?: throw ApiError(400, "ARGUMENT_MISSING", "lng required")
        val within = req.query["distance"]?.toDouble() ?: db.num("default_distance") ?: 5000.0
        val mapOnly = req.query["map_only"] == "true"
        val found = objects("zones").map { zone ->
            val location = zone.obj("location")
            zone.deepCopy().apply { addProperty("distance", metres(lat, lng, location.num("lat") ?: 0.0, location.num("lng") ?: 0.0)) }
        }.filter { it.num("distance")!! <= within && (!mapOnly || it.obj("settings").flag("show_in_map")) }
            .sortedBy { it.num("distance") }
        return page(found, req)
    }

    /** A zone's body also carries its availability (the app reads one path as Zone and as ZoneAvailability). */
    private fun zoneWithAvailability(id: Long) = zone(id).deepCopy()

    private fun spaces(req: Req): Page {
        zone(req.id(0))
        val number = req.query["number"]
        val found = objects("spaces").filter { it.num("zone_id")?.toLong() == req.id(0) && (number == null || it.str("number") == number) }
        return page(found, req, 20)
    }

    /** A space is open when it and its zone are; the zone's notices come first. */
    private fun spaceWithAvailability(zoneId: Long, id: Long): JsonObject {
        val zone = zone(zoneId)
        return space(zoneId, id).deepCopy().apply {
            addProperty("is_open", zone.flag("is_open") && (get("is_open")?.asBoolean ?: true))
            add("notifications", JsonArray().apply {
                zone.getAsJsonArray("notifications")?.let { addAll(it) }
                getAsJsonArray("notifications")?.let { addAll(it) }
            })
        }
    }

    // ---- sign-in stand-in: issues random tokens for the seeded user; a refresh with an unknown token is 401 ----

    private fun issueTokens(userId: Long) = JsonObject().apply {
        val access = UUID.randomUUID().toString()
        val idToken = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        tokens[access] = userId
        tokens[idToken] = userId
        refreshTokens[refresh] = userId
        addProperty("access_token", access)
        addProperty("id_token", idToken)
        addProperty("refresh_token", refresh)
        addProperty("token_type", "Bearer")
        addProperty("expires_in", 3600)
    }

    private fun signIn(req: Req): JsonObject {
        val login = req.body.str("username")
        val user = objects("users").firstOrNull { it.str("username") == login && it.str("password") == req.body.str("password") }
            ?: throw ApiError(401, "UNAUTHORIZED", "Wrong username or password")
        return issueTokens(user.num("id")!!.toLong())
    }

    /** A used refresh token is spent, and the old access and id tokens stop working. */
    private fun refresh(req: Req): JsonObject {
        val userId = refreshTokens.remove(req.body.str("refresh_token"))
            ?: throw ApiError(401, "UNAUTHORIZED", "Unknown refresh token")
        tokens.values.removeAll { it == userId }
        return issueTokens(userId)
    }

    private fun signedInUser(header: String?): JsonObject {
        val userId = tokens[header?.removePrefix("Bearer ")?.trim()] ?: throw ApiError(401, "UNAUTHORIZED", "Not signed in")
        return objects("users").first { it.num("id")?.toLong() == userId }
    }

    companion object {
        /** Runs the server standalone: port from the first argument, else -Dparking.api.port, else 8089. */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.firstOrNull()?.toInt() ?: Integer.getInteger("parking.api.port", 8089)
            println("Parking API stand-in on http://127.0.0.1:" + ParkingApiServer().start(port) + "/")
        }
    }
}
