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
 * the project directory). Each start reloads the seed.
 */
class ParkingApiServer(
    private val seedFile: File = File("stubs/io/parking/stub/seed.json")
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

    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private var server: HttpServer? = null
    private var db = JsonObject()
    private var nextId = 1000L

    /** Issued tokens: access, id and refresh token values to the signed-in user's id. */
    private val tokens = HashMap<String, Long>()
    private val refreshTokens = HashMap<String, Long>()

    private val routes = listOf(
        Route("GET", "/v1/parking/zones", false, ::zones),
        // A zone's body also carries its availability (the app reads one path as Zone and as ZoneAvailability).
        Route("GET", "/v1/parking/zones/{id}", false) { zone(it.id(0)) },
        Route("GET", "/v1/parking/zones/{id}/spaces", false, ::spaces),
        Route("GET", "/v1/parking/zones/{id}/spaces/{id}", false) { spaceWithAvailability(it.id(0), it.id(1)) },
        Route("GET", "/v1/parking/zones/{id}/rates", false) { rate(zone(it.id(0))) },
        Route("POST", "/v1/parking/quotes", false, ::quote),
        Route("POST", "/v1/parking/quotes/{id}/validations", false, ::validateQuote),
        Route("POST", "/v1/parking/sessions/validations", true, ::validateSession),
        Route("GET", "/v1/parking/sessions", true) { req -> page(mine("sessions", req).filter { active(it) }.reversed(), req) },
        Route("GET", "/v1/parking/sessions/{id}", true) { owned("sessions", it.id(0), it) },
        Route("POST", "/v1/parking/sessions", true, ::createSession),
        Route("GET", "/v1/payments/cards", true) { page(mine("cards", it), it) },
        Route("POST", "/v1/payments/cards", true, ::addCard),
        Route("GET", "/v1/payments/wallets", true) { page(mine("wallets", it), it) },
        Route("GET", "/v1/account/vehicles", true) { page(mine("vehicles", it), it) },
        Route("POST", "/v1/account/vehicles", true, ::addVehicle),
        Route("GET", "/v1/terms", false) { page(objects("terms"), it) },
        Route("POST", "/v1/auth/token", false, ::signIn),
        Route("POST", "/v1/auth/refresh", false, ::refresh)
    )

    /** Loads the seed and listens on 127.0.0.1:[port] (0 picks a free port); returns the bound port. */
    fun start(port: Int = 0): Int {
        db = JsonParser.parseString(seedFile.readText()).asJsonObject
        nextId = 1000L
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

    private fun zone(id: Long) = withId("zones", id)

    private fun space(zoneId: Long, id: Long) = objects("spaces").firstOrNull {
        it.long("id") == id && it.long("zone_id") == zoneId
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

    private fun spaces(req: Req): Page {
        zone(req.id(0))
        val number = req.query["number"]
        val found = objects("spaces").filter { it.long("zone_id") == req.id(0) && (number == null || it.str("number") == number) }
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

    private fun newId() = ++nextId

    private fun JsonObject.long(name: String) = num(name)?.toLong()

    private fun mine(name: String, req: Req) = objects(name).filter { it.long("user_id") == req.user!!.long("id") }

    /** The first of [items] (of the list [name]) with this id, else a 404 of [type] naming it. */
    private fun withId(name: String, id: Long?, type: String = "NOT_FOUND", items: List<JsonObject> = objects(name)) =
        items.firstOrNull { it.long("id") == id } ?: throw ApiError(404, type, "${name.dropLast(1).replaceFirstChar { it.uppercase() }} $id not found")

    private fun owned(name: String, id: Long?, req: Req) = withId(name, id, items = mine(name, req))

    private fun time(value: String?) = value?.let { OffsetDateTime.parse(it) }

    private fun cents(amount: Double) = (amount * 100).roundToLong() / 100.0

    private fun active(session: JsonObject) = time(session.str("end_time"))!!.isAfter(OffsetDateTime.now())

    private fun zoneRate(zone: JsonObject) = zone.obj("rate")

    /** Price of [minutes] at the hourly price of [rate]. */
    private fun hourly(rate: JsonObject, minutes: Long) = cents(rate.num("per_hour")!! * minutes / 60)

    /** Fee for [minutes] at [zone] at its hourly price, within its bounds; a shortcuts-only zone takes only a shortcut's duration. */
    private fun fee(zone: JsonObject, minutes: Long): Double {
        val rate = zoneRate(zone)
        val shortcut = rate.getAsJsonArray("shortcuts")?.map { it.asJsonObject }?.firstOrNull { it.long("duration") == minutes }
        if (rate.flag("shortcuts_only") && shortcut == null) throw ApiError(400, "BAD_REQUEST", "Choose one of the zone's shortcuts")
        if (minutes < (rate.num("min_minutes") ?: 0.0) || minutes > (rate.num("max_minutes") ?: Double.MAX_VALUE)) {
            throw ApiError(400, "BAD_REQUEST", "Duration $minutes min is outside the zone's rate")
        }
        return hourly(rate, minutes)
    }

    /** The zone's rate as of now, in the zone's time zone, with each shortcut priced. */
    private fun rate(zone: JsonObject) = zoneRate(zone).deepCopy().apply {
        val tz = zone.str("time_zone")!!
        addProperty("created_at", OffsetDateTime.now(ZoneId.of(tz)).withNano(0).toString())
        addProperty("timezone", tz)
        getAsJsonArray("shortcuts")?.forEach { it.asJsonObject.addProperty("parking_fee", hourly(this, it.asJsonObject.long("duration")!!)) }
    }

    /** Prices [minutes] at the zone from [start]; a session id makes it an extension from the session's end. */
    private fun quote(req: Req): JsonObject {
        val body = req.body
        val session = body.long("session_id")?.let { withId("sessions", it, "SESSION_NOT_FOUND") }
        val space = body.long("space_id")?.let { withId("spaces", it) }
        val zoneId = body.long("zone_id") ?: session?.obj("zone")?.long("id") ?: space?.long("zone_id")
            ?: throw ApiError(400, "ARGUMENT_MISSING", "zone_id required")
        val zone = zone(zoneId)
        if (!zone.flag("is_open")) throw ApiError(400, "ZONE_CLOSED", "Zone ${zone.str("number")} is closed")
        if (session != null && !zone.obj("settings").flag("extensions_enabled")) throw ApiError(400, "INVALID_SESSION", "This zone allows no extensions")
        val vehicleId = body.long("vehicle_id")
        if (space == null && session == null && vehicleId == null) throw ApiError(400, "ARGUMENT_MISSING", "space_id or vehicle_id required")
        if (space == null && session == null && zone.str("type") == "single") throw ApiError(400, "ZONE_NOT_VEHICLE_BASED", "This zone parks by space")
        val minutes = body.long("duration") ?: throw ApiError(400, "ARGUMENT_MISSING", "duration required")
        val start = session?.let { time(it.str("end_time")) } ?: time(body.str("start_time")) ?: OffsetDateTime.now()
        val parking = fee(zone, minutes)
        val quote = JsonObject().apply {
            addProperty("id", newId())
            addProperty("zone_id", zoneId)
            addProperty("space_id", space?.long("id"))
            addProperty("vehicle_id", vehicleId)
            addProperty("session_id", session?.long("id"))
            addProperty("start_time", start.withNano(0).toString())
            addProperty("end_time", start.plusMinutes(minutes).withNano(0).toString())
            addProperty("duration", minutes)
            addProperty("currency", zoneRate(zone).str("currency"))
            addProperty("parking_fee", parking)
            addProperty("convenience_fee", zoneRate(zone).num("convenience_fee") ?: 0.0)
        }
        return price(quote, 0.0)
    }

    /** Sets the expiry, discount, total and payment options of [quote] and keeps it. */
    private fun price(quote: JsonObject, percentOff: Double): JsonObject {
        quote.addProperty("expires_at", OffsetDateTime.now().plusMinutes(QUOTE_MINUTES).withNano(0).toString())
        val gross = quote.num("parking_fee")!! + quote.num("convenience_fee")!!
        val discount = cents(gross * percentOff / 100)
        val total = cents(gross - discount)
        quote.addProperty("discount", discount)
        quote.addProperty("total", total)
        quote.add("payment_options", JsonArray().apply {
            add(JsonObject().apply {
                addProperty("key", "CARD")
                addProperty("total", total)
                add("payment_methods", gson.toJsonTree(CARD_TYPES))
            })
            objects("offers").forEach { offer ->
                add(JsonObject().apply {
                    addProperty("key", "OFFER")
                    addProperty("total", offer.num("cost"))
                    add("offer", offer)
                    add("payment_methods", gson.toJsonTree(CARD_TYPES))
                })
            }
        })
        list("quotes").add(quote)
        return quote
    }

    private fun code(code: String?) = objects("validation_codes").firstOrNull { it.str("code").equals(code, true) }
        ?: throw ApiError(400, "INVALID_VALIDATION_CODE", "Unknown validation code $code")

    /** Applies a validation code to a quote: answers a new quote (new id) with the discount. */
    private fun validateQuote(req: Req): JsonObject {
        val old = withId("quotes", req.id(0))
        val code = code(req.body.str("code"))
        if (!zone(old.long("zone_id")!!).obj("settings").flag("validation_enabled")) {
            throw ApiError(400, "VALIDATION_NOT_ENABLED", "This zone takes no validation codes")
        }
        if (old.str("validation_code").equals(code.str("code"), true)) throw ApiError(400, "VALIDATION_CODE_REUSE", "Code already applied")
        return price(old.deepCopy().apply {
            addProperty("id", newId())
            addProperty("validation_code", code.str("code"))
        }, code.num("percent_off")!!)
    }

    /** Applies a validation code to an active session: refunds that share of its total; answers the refund as a quote. */
    private fun validateSession(req: Req): JsonObject {
        val session = owned("sessions", req.body.long("session_id"), req)
        val code = code(req.body.str("code"))
        val used = session.getAsJsonArray("validation_codes") ?: JsonArray().also { session.add("validation_codes", it) }
        if (used.any { it.asString.equals(code.str("code"), true) }) throw ApiError(400, "USER_VALIDATION_CODE_REUSE", "Code already used on this session")
        used.add(code.str("code"))
        val refund = cents(session.num("total")!! * code.num("percent_off")!! / 100)
        session.addProperty("total", cents(session.num("total")!! - refund))
        return JsonObject().apply {
            addProperty("id", newId())
            addProperty("zone_id", session.obj("zone").long("id"))
            addProperty("session_id", session.long("id"))
            addProperty("start_time", session.str("start_time"))
            addProperty("end_time", session.str("end_time"))
            addProperty("currency", session.str("currency"))
            addProperty("validation_code", code.str("code"))
            addProperty("discount", refund)
            addProperty("total", session.num("total"))
        }
    }

    /** Takes a quote that is unexpired and not yet used, and pays its total with the user's card or wallet. */
    private fun paidQuote(req: Req): JsonObject {
        val quote = withId("quotes", req.body.long("quote_id"))
        if (quote.flag("used")) throw ApiError(400, "BAD_REQUEST", "Quote ${quote.long("id")} is already paid")
        if (time(quote.str("expires_at"))!!.isBefore(OffsetDateTime.now())) {
            throw ApiError(400, "REQUEST_TIMED_OUT", "Quote ${quote.long("id")} has expired")
        }
        val total = quote.num("total")!!
        val walletId = req.body.long("wallet_id")
        if (walletId != null) {
            val wallet = owned("wallets", walletId, req)
            if (wallet.num("balance")!! < total) throw ApiError(402, "INSUFFICIENT_FUNDS", "Wallet balance too low")
            wallet.addProperty("balance", cents(wallet.num("balance")!! - total))
        } else if (total > 0) {
            owned("cards", req.body.long("card_id"), req)
        }
        quote.addProperty("used", true)
        return quote
    }

    /** Starts a session from a paid quote. */
    private fun createSession(req: Req): JsonObject {
        val quote = paidQuote(req)
        if (quote.long("session_id") != null) return extend(owned("sessions", quote.long("session_id"), req), quote)
        val session = JsonObject().apply {
            addProperty("id", newId())
            addProperty("user_id", req.user!!.long("id"))
            add("zone", zone(quote.long("zone_id")!!).deepCopy())
            add("space", quote.long("space_id")?.let { space(quote.long("zone_id")!!, it) })
            add("vehicle", quote.long("vehicle_id")?.let { owned("vehicles", it, req) })
            addProperty("start_time", quote.str("start_time"))
            addProperty("end_time", quote.str("end_time"))
            addProperty("currency", quote.str("currency"))
            addProperty("total", quote.num("total"))
            addProperty("quote_id", quote.long("id"))
            add("transactions", JsonArray().apply { add(transaction(quote)) })
        }
        list("sessions").add(session)
        return session
    }

    private fun extend(session: JsonObject, quote: JsonObject) = session.apply {
        if (!active(this)) throw ApiError(400, "INVALID_SESSION", "Session ${long("id")} has ended")
        addProperty("end_time", quote.str("end_time"))
        addProperty("total", cents(num("total")!! + quote.num("total")!!))
        getAsJsonArray("transactions").add(transaction(quote))
    }

    private fun transaction(quote: JsonObject) = JsonObject().apply {
        for (name in listOf("start_time", "end_time", "total")) add(name, quote.get(name))
    }

    /** Adds a card: the number must pass the Luhn check and the expiry lie ahead; only the brand and last four are kept. */
    private fun addCard(req: Req): JsonObject {
        val number = req.body.str("number").orEmpty().filter { it.isDigit() }
        val luhn = number.reversed().mapIndexed { i, c -> (c - '0').let { d -> if (i % 2 == 1) (d * 2).let { if (it > 9) it - 9 else it } else d } }.sum()
        val month = req.body.long("exp_month") ?: 0
        val year = req.body.long("exp_year")?.let { if (it < 100) it + 2000 else it } ?: 0
        val now = OffsetDateTime.now()
        if (number.length < 12 || luhn % 10 != 0 || month !in 1..12 || year * 12 + month < now.year * 12L + now.monthValue) {
            throw ApiError(400, "INVALID_CARD", "Card number or expiry date is invalid")
        }
        val type = CARD_PATTERNS.entries.firstOrNull { number.matches(it.value) }?.key ?: "other"
        val card = JsonObject().apply {
            addProperty("id", newId())
            addProperty("user_id", req.user!!.long("id"))
            addProperty("type", type)
            addProperty("name", type.replaceFirstChar { it.uppercase() })
            addProperty("last_four", number.takeLast(4))
            addProperty("exp_month", month)
            addProperty("exp_year", year)
        }
        list("cards").add(card)
        return card
    }

    /** Adds a vehicle to the user's; a plate is required. */
    private fun addVehicle(req: Req): JsonObject {
        val plate = req.body.str("license_plate_number")?.trim().orEmpty()
        if (plate.isEmpty()) throw ApiError(400, "ARGUMENT_MISSING", "A licence plate is required")
        val vehicle = JsonObject().apply {
            addProperty("id", newId())
            addProperty("user_id", req.user!!.long("id"))
            addProperty("nickname", req.body.str("nickname"))
            addProperty("license_plate_number", plate.uppercase())
            addProperty("state", req.body.str("state"))
            addProperty("cc", req.body.str("cc"))
        }
        list("vehicles").add(vehicle)
        return vehicle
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
        // Tokens issued here stay valid until the same user refreshes, whatever expires_in says;
        // under OAuth 2.0, which this Bearer token answer follows, an access token lapses after
        // expires_in seconds.
        addProperty("expires_in", 3600)
    }

    private fun signIn(req: Req): JsonObject {
        val login = req.body.str("username")
        val user = objects("users").firstOrNull { (it.str("email") == login || it.str("phone") == login) && it.str("password") == req.body.str("password") }
            ?: throw ApiError(401, "UNAUTHORIZED", "Wrong username or password")
        return issueTokens(user.long("id")!!)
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
        return objects("users").first { it.long("id") == userId }
    }

    companion object {
        const val QUOTE_MINUTES = 10L
        val CARD_TYPES = listOf("visa", "mastercard", "amex", "discover")
        val CARD_PATTERNS = linkedMapOf(
            "mastercard" to Regex("^(5[1-5]|2720|222[1-9]|22[3-9]|2[3-6]|27[01]).*"), "amex" to Regex("^3[47].*"),
            "discover" to Regex("^(6011|65).*"), "visa" to Regex("^4.*")
        )

        /** Runs the server standalone: port from the first argument, else 8089. */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.firstOrNull()?.toInt() ?: 8089
            println("Parking API stand-in on http://127.0.0.1:" + ParkingApiServer().start(port) + "/")
        }
    }
}
