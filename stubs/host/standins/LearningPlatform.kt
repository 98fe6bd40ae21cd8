package standins

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Stand-in for the learning platform's server, which can't be had here: serves the calls the app
 * makes, below its base URL, on a free port of this machine, from platform.json. Sessions and
 * confirmations are kept in memory.
 */
class LearningPlatform private constructor() {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val sessions = ConcurrentHashMap<String, JsonObject>()
    private lateinit var data: JsonObject

    /** The app's Prefs.baseUrl for this server. */
    val baseUrl = "http://127.0.0.1:${server.address.port}/"

    /** The maintenance record that STA40/maintenance/status answers with. */
    @Volatile
    lateinit var maintenance: JsonObject

    /** Each request since the last reset: its path and its Cookie header, or null when it had none. */
    val calls: MutableList<Pair<String, String?>> = java.util.Collections.synchronizedList(mutableListOf())

    /** Paths that answer 503 with no body until the next reset, as a server does that is down behind its proxy. */
    val failing: MutableSet<String> = ConcurrentHashMap.newKeySet()

    init {
        reset()
        server.createContext("/") { exchange ->
            try {
                calls.add(exchange.requestURI.path to exchange.requestHeaders.getFirst("Cookie"))
                if (exchange.requestURI.path in failing) exchange.sendResponseHeaders(503, -1) else route(exchange)
            } catch (e: Exception) {
                reply(exchange, 500, error(e.toString()))
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    /** Back to platform.json as it is: no sessions, no confirmations since. */
    fun reset() {
        data = javaClass.getResourceAsStream("platform.json")!!.reader().use { JsonParser().parse(it).asJsonObject }
        maintenance = data.getAsJsonObject("maintenance")
        sessions.clear()
        calls.clear()
        failing.clear()
    }

    fun account(customer: String, userId: String): JsonObject? = data.getAsJsonArray("accounts")
        .map { it.asJsonObject }
        .firstOrNull { it["customer"].asString == customer && it["userId"].asString == userId }

    private fun company(name: String): JsonObject? = data.getAsJsonArray("companies")
        .map { it.asJsonObject }
        .firstOrNull { it["name"].asString == name }

    private fun route(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.contains("=") }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        if (path == "/STA40/maintenance/status") return reply(exchange, 200, maintenance)
        if (path == "/OLP/api/ocean/v1/proxy/Session/Authentication") return authenticate(exchange)

        val session = sessions[exchange.requestHeaders.getFirst("Ocean-SessionToken").orEmpty()]
            ?: return reply(exchange, 401, error("Unknown session"))
        val customer = session["customer"].asString
        when (path) {
            "/OLP/api/ocean/v1/Accounts/GetAccount" -> {
                val account = account(customer, query["id"].orEmpty())
                    ?: return reply(exchange, 404, error("No such account"))
                val names = listOf("login", "email", "name", "type", "isDeclarationConfirmed")
                reply(exchange, 200, JsonObject().apply {
                    names.forEach { add(it, account[it]) }
                    addProperty("isLocked", false)
                    addProperty("passwordChangeRequired", false)
                    addProperty("hasAvatar", false)
                })
            }
            "/OLP/api/ocean/v1/proxy/environment/configuration" -> {
                val company = company(customer)!!
                val general = JsonObject().apply { add("isOceanLearningPlatformEnabled", company["isOceanLearningPlatformEnabled"]) }
                reply(exchange, 200, JsonObject().apply { add("permissions", JsonObject().apply { add("general", general) }) })
            }
            "/OLP/api/ocean/v1/Accounts/GetEndUserDeclaration" ->
                reply(exchange, 200, JsonObject().apply { add("endUserDeclarationText", data["declaration"]) })
            "/OLP/api/ocean/v1/Accounts/ConfirmEndUserDeclaration" -> {
                val id = body(exchange)["id"].asString
                val account = account(customer, id) ?: return reply(exchange, 404, error("No such account"))
                account.addProperty("isDeclarationConfirmed", true)
                reply(exchange, 200, JsonObject())
            }
            else -> reply(exchange, 404, error("No such call: $path"))
        }
    }

    private fun authenticate(exchange: HttpExchange) {
        val credentials = body(exchange)
        val customer = credentials["customer"]?.asString.orEmpty()
        if (company(customer) == null) return reply(exchange, 401, error("Company name not found"))
        val account = account(customer, credentials["userId"]?.asString.orEmpty())
        if (account == null || account["password"].asString != credentials["password"]?.asString) {
            return reply(exchange, 401, error("Wrong user ID or password"))
        }
        val token = UUID.randomUUID().toString()
        sessions[token] = account
        exchange.responseHeaders.add("Set-Cookie", "session=$token; Path=/; HttpOnly")
        reply(exchange, 200, JsonObject().apply { addProperty("sessionToken", token) })
    }

    private fun body(exchange: HttpExchange): JsonObject =
        exchange.requestBody.reader().use { JsonParser().parse(it).asJsonObject }

    private fun error(why: String) = JsonObject().apply { addProperty("error", why) }

    private fun reply(exchange: HttpExchange, status: Int, json: JsonObject) {
        val bytes = Gson().toJson(json).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    companion object {
        /** One server for the whole process, so the app's base URL stays the same throughout. */
        val shared: LearningPlatform by lazy { LearningPlatform() }
    }
}
