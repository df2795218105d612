/*
 * Backend stand-in: a plain replacement for the app's hosted Postgres API (a game's server, not
 * rebuilt here), serving on 127.0.0.1 only what the app calls through supabase-kt: email-code
 * sign-in, REST on tables and views, RPC functions, the sync-step-xp edge function and realtime
 * inserts on crew_messages. Its rows live in memory, loaded from seed.json beside it; every answer
 * is computed from those rows and the request. Sign-in codes are written to its log.
 *
 * Start it alone: mvn -q test-compile exec:java -Dexec.mainClass=backend.BackendKt -Dexec.classpathScope=test
 */
package backend

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.header
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.io.File
import java.net.BindException
import java.net.URI
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** Rates of the sleep and workout functions: minutes that make 1 XP. */
const val SLEEP_MINUTES_PER_XP = 10
const val WORKOUT_MINUTES_PER_XP = 2
const val STEPS_PER_XP = 100

object Backend {
    lateinit var store: Store
        private set
    private var server: ApplicationEngine? = null
    private val random = SecureRandom()

    private val accessTokens = ConcurrentHashMap<String, String>()
    private val refreshTokens = ConcurrentHashMap<String, String>()
    private val sockets = CopyOnWriteArrayList<Subscription>()

    private class Subscription(val socket: DefaultWebSocketServerSession, val topic: String, val id: Long, val table: String, val filter: String?)

    /** The app's supabase_url setting, which the stand-in serves. */
    val url: URI by lazy {
        val strings = File("src/main/res/values/strings.xml").readText()
        URI(Regex("""name="supabase_url"[^>]*>([^<]+)<""").find(strings)!!.groupValues[1].trim())
    }

    /**
     * Starts the stand-in once per JVM, from [seed]; later calls return at once. A test runner
     * may load this class more than once, so the flag and the sign-in codes are kept in the
     * JVM's system properties, which every copy shares.
     */
    @Synchronized
    fun start(seed: File = File("stubs/backend/seed.json")) {
        if (System.getProperty(STARTED) != null) return
        store = Store(Store.json.parseToJsonElement(seed.readText()).jsonObject)
        // In this stub only inserts into crew_messages are broadcast; updates, deletes and other
        // tables never reach a subscriber, unlike Supabase Realtime, which can also stream updates
        // and deletes to channels subscribed for them.
        store.onInsert = { table, row -> if (table == "crew_messages") broadcast(table, row) }
        server = try {
            embeddedServer(CIO, port = url.port, host = url.host) { module() }.start(wait = false)
        } catch (e: BindException) {
            throw IllegalStateException("$url is taken: is another backend stand-in running?", e)
        }
        System.setProperty(STARTED, url.toString())
        log("listening on $url")
    }

    private const val STARTED = "backend.started"
    private const val CODE = "backend.code."

    /** The latest sign-in code sent to [email], as the log shows it. */
    fun codeFor(email: String): String? = System.getProperty(CODE + email.trim().lowercase())

    private fun log(text: String) = println("[backend] $text")

    private fun io.ktor.server.application.Application.module() {
        install(WebSockets)
        routing {
            post("/auth/v1/otp") { call.guard { otp(call) } }
            post("/auth/v1/verify") { call.guard { verify(call) } }
            post("/auth/v1/token") { call.guard { token(call) } }
            get("/auth/v1/user") { call.guard { user(call) } }
            post("/auth/v1/logout") { call.guard { logout(call) } }
            get("/auth/v1/authorize") { call.respondText("Google sign-in is a third-party service; this stand-in has none.", status = HttpStatusCode.NotImplemented) }
            post("/rest/v1/rpc/{fn}") { call.guard { rpc(call, call.parameters["fn"]!!) } }
            get("/rest/v1/{table}") { call.guard { select(call) } }
            post("/rest/v1/{table}") { call.guard { insert(call) } }
            patch("/rest/v1/{table}") { call.guard { update(call) } }
            delete("/rest/v1/{table}") { call.guard { remove(call) } }
            post("/functions/v1/{fn}") { call.guard { function(call, call.parameters["fn"]!!) } }
            webSocket("/realtime/v1/websocket") { realtime(this) }
        }
    }

    // ---- Auth ---------------------------------------------------------------------------------

    private suspend fun otp(call: ApplicationCall) {
        val email = body(call)["email"]?.jsonPrimitive?.contentOrNull?.trim()?.lowercase()
        if (email.isNullOrBlank()) return call.error(422, "validation_failed", "An email address is required.")
        val code = (random.nextInt(900_000) + 100_000).toString()
        // The code only goes to the log and a system property here; GoTrue sends it to the address
        // by email.
        System.setProperty(CODE + email, code)
        log("sign-in code for $email: $code")
        call.json(buildJsonObject {})
    }

    private suspend fun verify(call: ApplicationCall) {
        val body = body(call)
        val email = body["email"]?.jsonPrimitive?.contentOrNull?.trim()?.lowercase().orEmpty()
        val token = body["token"]?.jsonPrimitive?.contentOrNull?.trim()
        if (token == null || codeFor(email) != token) {
            return call.error(401, "otp_expired", "Token has expired or is invalid")
        }
        System.clearProperty(CODE + email)
        val users = store.tables.getValue("users")
        val user = synchronized(store) {
            users.firstOrNull { it.str("email") == email } ?: mutableMapOf<String, JsonElement>(
                "id" to JsonPrimitive(UUID.randomUUID().toString()), "email" to JsonPrimitive(email),
                "display_name" to JsonPrimitive(email.substringBefore('@')), "avatar_url" to JsonNull,
                "geo_crew_id" to JsonNull, "first_seen_at" to JsonNull,
            ).also { users += it }
        }
        call.json(session(user.str("id")!!))
    }

    private suspend fun token(call: ApplicationCall) {
        val refresh = body(call)["refresh_token"]?.jsonPrimitive?.contentOrNull
        val uid = refresh?.let { refreshTokens.remove(it) } ?: return call.error(400, "invalid_grant", "Invalid Refresh Token")
        call.json(session(uid))
    }

    private suspend fun user(call: ApplicationCall) {
        val uid = uid(call) ?: return call.error(401, "no_authorization", "This endpoint requires a Bearer token")
        call.json(userJson(uid))
    }

    private suspend fun logout(call: ApplicationCall) {
        // Logout drops only the access token in this stub; the refresh token still works, whereas
        // GoTrue's logout revokes the session's refresh tokens.
        bearer(call)?.let { accessTokens.remove(it) }
        call.respondText("", status = HttpStatusCode.NoContent)
    }

    private fun session(uid: String): JsonObject {
        // Tokens here are random UUIDs rather than the signed JWTs GoTrue issues, and despite
        // expires_in 3600 an access token stays valid until logout.
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        accessTokens[access] = uid
        refreshTokens[refresh] = uid
        return buildJsonObject {
            put("access_token", access); put("refresh_token", refresh)
            put("token_type", "bearer"); put("expires_in", 3600)
            put("user", userJson(uid))
        }
    }

    private fun userJson(uid: String): JsonObject {
        val row = store.tables.getValue("users").first { it.str("id") == uid }
        return buildJsonObject {
            put("id", uid); put("aud", "authenticated"); put("role", "authenticated")
            put("email", row["email"] ?: JsonNull)
            put("created_at", Instant.now().toString())
            putJsonObject("app_metadata") { put("provider", "email") }
            putJsonObject("user_metadata") {}
        }
    }

    private fun bearer(call: ApplicationCall) = call.request.header("Authorization")?.removePrefix("Bearer ")?.trim()
    private fun uid(call: ApplicationCall) = bearer(call)?.let { accessTokens[it] }

    // ---- REST ---------------------------------------------------------------------------------

    private fun params(call: ApplicationCall) = call.request.queryParameters.entries().flatMap { (k, vs) -> vs.map { k to it } }

    private suspend fun select(call: ApplicationCall) {
        val rows = store.select(call.parameters["table"]!!, uid(call), Query.parse(params(call)))
        call.rows(rows)
    }

    private suspend fun insert(call: ApplicationCall) {
        val text = call.receiveText()
        val parsed = Store.json.parseToJsonElement(text)
        val values = if (parsed is JsonArray) parsed.map { it.jsonObject } else listOf(parsed.jsonObject)
        // Only resolution=merge-duplicates makes an upsert; resolution=ignore-duplicates is
        // handled as a plain insert and a clash gives 409, where PostgREST would skip the clashing
        // row.
        val upsert = call.request.header("Prefer").orEmpty().contains("resolution=merge-duplicates")
        val key = call.request.queryParameters["on_conflict"]?.split(',')?.map { it.trim() }
        val rows = store.insert(call.parameters["table"]!!, uid(call), values, upsert, key)
        call.written(rows, 201)
    }

    private suspend fun update(call: ApplicationCall) {
        val set = body(call)
        val rows = store.update(call.parameters["table"]!!, uid(call), Query.filterOf(params(call)), set)
        call.written(rows, 200)
    }

    private suspend fun remove(call: ApplicationCall) {
        val rows = store.delete(call.parameters["table"]!!, uid(call), Query.filterOf(params(call)))
        call.written(rows, 200)
    }

    private suspend fun ApplicationCall.rows(rows: List<Row>) {
        if (request.header("Accept")?.contains("vnd.pgrst.object") == true) {
            if (rows.size != 1) {
                return error(406, "PGRST116", "JSON object requested, multiple (or no) rows returned")
            }
            return json(JsonObject(rows.single()))
        }
        json(rows.toJson())
    }

    private suspend fun ApplicationCall.written(rows: List<Row>, status: Int) {
        if (request.header("Prefer")?.contains("return=representation") == true) {
            respondText(rows.toJson().toString(), ContentType.Application.Json, HttpStatusCode.fromValue(status))
        } else {
            // An insert without return=representation gets 204 here, where PostgREST answers it
            // with 201 and an empty body.
            respondText("", status = HttpStatusCode.NoContent)
        }
    }

    // ---- RPC and the edge function ------------------------------------------------------------

    private suspend fun rpc(call: ApplicationCall, fn: String) {
        val args = body(call)
        if (fn == "search_crews") {
            return call.json(store.searchCrews(args["q"]?.jsonPrimitive?.contentOrNull.orEmpty()).toJson())
        }
        val uid = uid(call) ?: return call.error(401, "42501", "permission denied: sign in first")
        val reply = when (fn) {
            "conquer_hex" -> store.conquer(
                uid, "h3_index", JsonPrimitive(args.str("_h3_index")), args.long("_expires_in_hours") ?: 72, world = false,
            )
            "conquer_world_hex" -> store.conquer(
                uid, "world_hex_id", JsonPrimitive(args.long("p_hex_id")), args.long("p_expires_in_hours") ?: 72, world = true,
            )
            "award_sleep_xp" -> store.credit(uid, "sleep", "minutes_total", args.long("p_minutes")!!.toInt(), SLEEP_MINUTES_PER_XP)
            "award_workout_xp" -> store.credit(uid, "workout", "minutes_total", args.long("p_minutes")!!.toInt(), WORKOUT_MINUTES_PER_XP)
            else -> return call.error(404, "PGRST202", "Could not find the function public.$fn")
        }
        call.json(reply)
    }

    private suspend fun function(call: ApplicationCall, fn: String) {
        if (fn != "sync-step-xp") return call.error(404, "not_found", "Function not found")
        val uid = uid(call) ?: return call.json(buildJsonObject { put("ok", false); put("error", "Sign in first.") }, 401)
        val steps = body(call)["steps"]?.jsonPrimitive?.intOrNull
            ?: return call.json(buildJsonObject { put("ok", false); put("error", "steps required") }, 400)
        call.json(store.credit(uid, "steps", "steps_total", steps, STEPS_PER_XP))
    }

    // ---- Realtime (Phoenix channels, JSON protocol 1.0.0) --------------------------------------

    private suspend fun realtime(socket: DefaultWebSocketServerSession) {
        var nextId = 1L
        try {
            for (frame in socket.incoming) {
                if (frame !is Frame.Text) continue
                val msg = Store.json.parseToJsonElement(frame.readText()).jsonObject
                val topic = msg.str("topic").orEmpty()
                val ref = msg["ref"] ?: JsonNull
                when (msg.str("event")) {
                    "phx_join" -> {
                        val changes = msg["payload"]?.jsonObject?.get("config")?.jsonObject?.get("postgres_changes")?.jsonArray.orEmpty()
                        val joined = changes.map { c ->
                            val o = c.jsonObject
                            val id = nextId++
                            sockets += Subscription(socket, topic, id, o.str("table").orEmpty(), o.str("filter"))
                            JsonObject(o + ("id" to JsonPrimitive(id)))
                        }
                        socket.sendJson(topic, "phx_reply", ref, buildJsonObject {
                            put("status", "ok")
                            putJsonObject("response") { put("postgres_changes", JsonArray(joined)) }
                        })
                    }
                    "phx_leave" -> {
                        sockets.removeAll { it.socket === socket && it.topic == topic }
                        socket.sendJson(topic, "phx_reply", ref, buildJsonObject { put("status", "ok"); putJsonObject("response") {} })
                    }
                    "heartbeat" -> socket.sendJson(topic, "phx_reply", ref, buildJsonObject { put("status", "ok"); putJsonObject("response") {} })
                }
            }
        } finally {
            sockets.removeAll { it.socket === socket }
        }
    }

    private fun broadcast(table: String, row: Row) {
        val record = JsonObject(row)
        sockets.filter { it.table == table && matches(it.filter, row) }.forEach { sub ->
            runBlocking {
                runCatching {
                    sub.socket.sendJson(sub.topic, "postgres_changes", JsonNull, buildJsonObject {
                        putJsonArray("ids") { add(JsonPrimitive(sub.id)) }
                        putJsonObject("data") {
                            put("schema", "public"); put("table", table); put("type", "INSERT")
                            put("commit_timestamp", Instant.now().toString())
                            put("record", record)
                            // Every column is reported as text in this stub, unlike Supabase
                            // Realtime, which gives each column's Postgres type.
                            put("columns", buildJsonArray { row.keys.forEach { add(buildJsonObject { put("name", it); put("type", "text") }) } })
                            put("errors", JsonNull)
                        }
                    })
                }
            }
        }
    }

    /** A realtime filter such as `crew_id=eq.abc`. */
    private fun matches(filter: String?, row: Row): Boolean {
        if (filter.isNullOrBlank()) return true
        return Filter.parseCondition(filter.substringBefore('='), filter.substringAfter('=')).matches(row)
    }

    private suspend fun DefaultWebSocketServerSession.sendJson(topic: String, event: String, ref: JsonElement, payload: JsonObject) {
        send(Frame.Text(buildJsonObject {
            put("topic", topic); put("event", event); put("payload", payload); put("ref", ref)
        }.toString()))
    }

    // ---- Plumbing -----------------------------------------------------------------------------

    private suspend fun body(call: ApplicationCall): JsonObject =
        call.receiveText().takeIf { it.isNotBlank() }?.let { Store.json.parseToJsonElement(it).jsonObject } ?: JsonObject(emptyMap())

    private suspend fun ApplicationCall.guard(block: suspend () -> Unit) {
        try {
            block()
        } catch (e: DbError) {
            error(e.status, e.code, e.message)
        }
    }

    private suspend fun ApplicationCall.json(body: JsonElement, status: Int = 200) =
        respondText(body.toString(), ContentType.Application.Json, HttpStatusCode.fromValue(status))

    /** PostgREST's error shape (code, message, details, hint), with GoTrue's error_code and msg. */
    private suspend fun ApplicationCall.error(status: Int, code: String, message: String) = json(buildJsonObject {
        put("code", code); put("message", message); put("details", JsonNull); put("hint", JsonNull)
        put("error_code", code); put("msg", message)
    }, status)

    private fun JsonObject.str(k: String) = this[k]?.jsonPrimitive?.contentOrNull
    private fun JsonObject.long(k: String) = this[k]?.jsonPrimitive?.longOrNull
}

fun main() {
    Backend.start()
    Thread.currentThread().join()
}
