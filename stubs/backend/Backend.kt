// Stand-in for the SDK's backend, which can't be had here: a small HTTP server on 127.0.0.1 that
// answers the SDK's routes from the data folder (api_keys.json, configuration.json,
// presentations.json) and from what it has recorded (purchases, events, logs, transfers).
package stubs.backend

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Collections
import java.util.UUID

private val isoDate = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

private fun sha1(text: String) =
    MessageDigest.getInstance("SHA-1").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

private fun JsonElement?.str(): String? = (this as? JsonPrimitive)?.contentOrNull

/** One recorded purchase: a store receipt (keyed by purchase token) or a web checkout (keyed by session id). */
private class Purchase(
    val id: String, val userId: String, val key: String,
    val planVendorId: String?, val purchasedAt: Instant?, val expiresAt: Instant?,
)

/** What a route answers: a JSON body, a text body, or nothing. */
private class Reply(val status: Int, val json: JsonElement? = null, val text: String? = null)

class Backend(private val dataDir: File) {
    private fun read(name: String) = Json.parseToJsonElement(File(dataDir, name).readText())

    private val apiKeys = read("api_keys.json").jsonArray.map { it.jsonPrimitive.content }
    private val configuration = read("configuration.json").jsonObject
    private val products = configuration["products"]?.jsonArray?.map { it.jsonObject }.orEmpty()
    private val plans = products.flatMap { p -> p["plans"]?.jsonArray?.map { it.jsonObject }.orEmpty() }
    private val presentationData = read("presentations.json").jsonObject
    private val presentations = presentationData["presentations"]!!.jsonObject
    private val placements = presentationData["placements"]?.jsonObject ?: JsonObject(emptyMap())
    private val campaigns = presentationData["campaigns"]?.jsonObject ?: JsonObject(emptyMap())
    private val flows = presentationData["flows"]?.jsonObject ?: JsonObject(emptyMap())
    private val defaultId = presentationData["default"].str()

    private val storedEvents = Collections.synchronizedList(mutableListOf<JsonObject>())
    private val storedLogs = Collections.synchronizedList(mutableListOf<String>())
    private val storedTransfers = Collections.synchronizedList(mutableListOf<String>())
    private val purchases = Collections.synchronizedList(mutableListOf<Purchase>())

    val events: List<JsonObject> get() = synchronized(storedEvents) { storedEvents.toList() }
    val logs: List<String> get() = synchronized(storedLogs) { storedLogs.toList() }
    val transfers: List<String> get() = synchronized(storedTransfers) { storedTransfers.toList() }

    private var server: HttpServer? = null
    val url: String get() = "http://127.0.0.1:${server!!.address.port}/"

    fun start(port: Int = 0): Backend {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val path = exchange.requestURI.path.removePrefix("/").split("/")
            val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
                val (k, v) = (it.split("=", limit = 2) + "")
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
            }
            val text = exchange.requestBody.readBytes().decodeToString()
            val body = if (text.isBlank()) JsonNull else Json.parseToJsonElement(text)
            val headers = exchange.requestHeaders
            val allowed = if (path[0] == "app") apiKeys.any { sha1(it) == path.getOrNull(1) }
            else headers.getFirst("X-API-KEY") in apiKeys
            if (!allowed) Reply(403, text = "unknown API key")
            else route(exchange.requestMethod, path, query, headers, body, headers.getFirst("X-USER-ID").orEmpty())
                ?: Reply(404, text = "not found")
        } catch (e: Exception) {
            Reply(400, text = "bad request: ${e.message}")
        }
        val h = exchange.responseHeaders
        if (h.getFirst("Date") == null) h.set("Date", DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.now().atZone(ZoneOffset.UTC)))
        val bytes = (reply.json?.toString() ?: reply.text)?.toByteArray()
        if (bytes == null) {
            exchange.sendResponseHeaders(reply.status, -1)
        } else {
            h.set("Content-Type", if (reply.json != null) "application/json" else "text/plain; charset=utf-8")
            exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }
        exchange.close()
    }

    private fun route(method: String, p: List<String>, q: Map<String, String>, h: Headers, body: JsonElement, user: String): Reply? {
        val a = if (p[0] == "app") p.drop(2) else emptyList()
        val mode = h.getFirst("x-display-mode-override")
        val get = method == "GET"
        val post = method == "POST"
        return when {
            get && a == listOf("configuration") -> Reply(200, configuration)
            get && a.size == 2 && a[0] == "presentations" -> resolve(a[1], q)?.let { (id, campaign) -> presentation(id, mode, campaign) }
            get && a.size == 4 && a[0] == "presentations" && a[2] == "for_product" ->
                if (products.any { it.has(a[3]) }) presentation(resolve(a[1], q)?.first, mode) else null
            get && a.size == 4 && a[0] == "presentations" && a[2] == "for_plan" ->
                if (plans.any { it.has(a[3]) }) presentation(resolve(a[1], q)?.first, mode) else null
            get && a.size == 2 && a[0] == "presentations_preview" ->
                presentation(if (a[1] == "ply_default") defaultId else a[1], null)
            get && a.size == 3 && a[0] == "flows" && a[1] == "by_vendor_id" ->
                flows.values.map { it.jsonObject }.firstOrNull { it["vendorId"].str() == a[2] }
                    ?.let { presentation(it["first"].str(), mode) }
            get && a.size == 9 && a[0] == "flows" && a[1] == "by_public_id" && a[3] == "versions" && a[5] == "from_step" && a[7] == "action" -> {
                val flow = flows[a[2]]?.jsonObject?.takeIf { it["version"].str() == a[4] }
                val next = flow?.get("actions")?.jsonObject?.get(a[6])?.jsonObject?.get(a[8]).str()
                next?.let { presentation(it, mode) }
            }
            get && (a == listOf("paab", "user_purchases") || p == listOf("user_purchases")) -> userPurchases(user)
            post && p.size in 2..3 && p[1] == "purchases" && p.getOrElse(2) { "" } in storeRoutes[p[0]].orEmpty() -> storePurchase(user, body)
            get && p.size == 2 && p[0] == "receipts" -> synchronized(purchases) { purchases.firstOrNull { it.id == p[1] } }?.let { receipt(it) }
            post && p.size == 3 && p[0] == "web_checkout" && p[2] == "purchases" -> {
                val session = body.jsonObject["sessionId"].str()!!
                receipt(record(user, session) { id -> Purchase(id, user, session, null, null, null) })
            }
            post && p == listOf("users", "transfers") -> { storedTransfers.add(user); Reply(204) }
            get && p == listOf("users", "is_transferred") -> Reply(200, buildJsonObject { put("isTransferred", user in transfers) })
            post && p == listOf("sdk_logs") -> { storedLogs.add(body.jsonObject["logs"].str().orEmpty()); Reply(204) }
            post && p == listOf("events") -> events(body.jsonArray)
            else -> null
        }
    }

    private val storeRoutes = mapOf(
        "playstore" to setOf("", "restore", "observe", "synchronize"),
        "huawei" to setOf("", "observe", "synchronize"),
        "amazon" to setOf("", "observe"),
    )

    private fun JsonObject.has(id: String) = this["vendorId"].str() == id || this["publicId"].str() == id

    /** The presentation id a plain presentation request resolves to, with the campaign it came from. */
    private fun resolve(id: String, q: Map<String, String>): Pair<String?, JsonObject?>? {
        val campaignIds = q["campaign_ids"]?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()
        val placement = q["placement_id"]
        return when {
            campaignIds.isNotEmpty() -> campaignIds.firstOrNull { it in campaigns }?.let { c ->
                val campaign = campaigns[c]!!.jsonObject
                campaign["presentationId"].str() to buildJsonObject {
                    put("campaignId", c)
                    put("internalCampaignId", campaign["internalId"].str())
                }
            }
            id == "ply_default" && placement != null -> placements[placement]?.let { it.str() to null }
            id == "ply_default" -> defaultId to null
            else -> id to null
        }
    }

    /** The stored presentation with a fresh request id, campaign fields and display mode override applied. */
    private fun presentation(id: String?, mode: String?, extra: JsonObject? = null): Reply? {
        val stored = presentations[id ?: return null]?.jsonObject ?: return null
        val fields = stored.toMutableMap()
        fields["requestId"] = JsonPrimitive(UUID.randomUUID().toString())
        extra?.let { fields.putAll(it) }
        if (mode != null) {
            val transition = stored["transition"]?.jsonObject?.toMutableMap() ?: mutableMapOf()
            transition["type"] = JsonPrimitive(mode)
            fields["transition"] = JsonObject(transition)
        }
        return Reply(200, JsonObject(fields))
    }

    /** Records the purchase unless this user already has one with the same key; returns the recorded one. */
    private fun record(user: String, key: String, make: (String) -> Purchase): Purchase = synchronized(purchases) {
        purchases.firstOrNull { it.userId == user && it.key == key }
            ?: make(UUID.randomUUID().toString()).also { purchases.add(it) }
    }

    private fun storePurchase(user: String, body: JsonElement): Reply {
        val receipt = body.jsonObject["receipt"]!!.jsonObject
        val plan = plans.firstOrNull { it["store_product_id"].str() == receipt["productId"].str() }
            ?: return Reply(400, text = "unknown productId")
        val token = receipt["purchaseToken"].str()!!
        val now = Instant.now()
        val duration = plan["durationSeconds"]?.jsonPrimitive?.longOrNull ?: 0
        return receipt(record(user, token) { id -> Purchase(id, user, token, plan["vendorId"].str(), now, now.plusSeconds(duration)) })
    }

    private fun receipt(p: Purchase) = Reply(200, buildJsonObject {
        put("id", p.id)
        put("planVendorId", p.planVendorId)
        put("expiresAt", p.expiresAt?.let { isoDate.format(it) })
    })

    private fun userPurchases(user: String): Reply {
        val now = Instant.now()
        val mine = synchronized(purchases) { purchases.filter { it.userId == user && it.expiresAt != null } }
        fun list(items: List<Purchase>) = JsonArray(items.map {
            buildJsonObject {
                put("planVendorId", it.planVendorId)
                put("purchasedAt", it.purchasedAt?.let { d -> isoDate.format(d) })
                put("expiresAt", isoDate.format(it.expiresAt!!))
            }
        })
        val (active, expired) = mine.partition { it.expiresAt!!.isAfter(now) }
        return Reply(200, buildJsonObject {
            put("subscriptions", list(active))
            put("expiredSubscriptions", list(expired))
        })
    }

    private fun events(batch: JsonArray): Reply {
        val unacknowledged = mutableListOf<String?>()
        for (event in batch.map { it.jsonObject }) {
            val id = event["id"].str()
            if (id == null || event["name"].str().isNullOrBlank()) {
                unacknowledged.add(id)
                continue
            }
            synchronized(storedEvents) { if (storedEvents.none { it["id"].str() == id }) storedEvents.add(event) }
        }
        return Reply(200, buildJsonObject {
            put("unacknowledgedEventsCount", unacknowledged.size)
            put("unacknowledgedEvents", buildJsonArray { unacknowledged.forEach { add(buildJsonObject { put("eventId", it) }) } })
        })
    }
}

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8080
    val backend = Backend(File(args.getOrNull(1) ?: "stubs/backend-data")).start(port)
    println("Backend listening on ${backend.url}")
}
