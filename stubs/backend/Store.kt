/*
 * Backend stand-in (see Backend.kt): the rows, kept in memory from seed.json, the views computed
 * from them on each read, PostgREST's filters, and the server-side functions' rules.
 */
package backend

import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

typealias Row = MutableMap<String, JsonElement>

/** A failure answered as PostgREST answers it: HTTP status, Postgres code and message. */
class DbError(val status: Int, val code: String, override val message: String) : Exception(message)

class Store(seed: JsonObject) {

    val tables: Map<String, MutableList<Row>> = seed.mapValues { (_, rows) ->
        rows.jsonArray.map { r -> r.jsonObject.mapValues { (_, v) -> relativeTime(v) }.toMutableMap() }.toMutableList()
    }

    /** Unique keys, as the tables' constraints would hold them. */
    private val uniqueKeys = mapOf(
        "users" to listOf("id"),
        "crews" to listOf("id"),
        "friendships" to listOf("user_id", "friend_id"),
        "device_tokens" to listOf("user_id", "fcm_token"),
        "hex_claims" to listOf("h3_index"),
        "hex_conquest_history" to listOf("h3_index"),
        "world_claims" to listOf("world_hex_id"),
    )

    /** Called after each insert, with the table and the new row (realtime listens here). */
    var onInsert: (String, Row) -> Unit = { _, _ -> }

    // ---- Reads --------------------------------------------------------------------------------

    /** The rows of a table or view as [uid] may see them. */
    fun rows(name: String, uid: String?): List<Row> = when (name) {
        "crews_geojson" -> table("crews").map { c -> (c + ("member_count" to num(memberCount(c.str("id"))))).toMutableMap() }
        "crew_xp_view" -> table("crews").map { c -> xpRow(c.str("id")!!) }
        "hex_claims_view" -> table("hex_claims").filter { active(it) }.map { h ->
            val crew = crew(h.str("crew_id"))
            (h + mapOf("crew_color" to (crew?.get("color_hex") ?: JsonNull), "crew_name" to (crew?.get("name") ?: JsonNull))).toMutableMap()
        }
        "crew_hex_counts_view" -> table("hex_claims").filter { active(it) }.groupBy { it.str("crew_id") }
            .mapNotNull { (crewId, claims) ->
                val crew = crew(crewId) ?: return@mapNotNull null
                mutableMapOf(
                    "crew_id" to crew.getValue("id"), "crew_name" to crew.getValue("name"),
                    "crew_color" to crew.getValue("color_hex"), "active_hex_count" to num(claims.size),
                )
            }
        "world_ownership_rollup" -> table("world_claims").filter { active(it) }
            .groupBy { worldHex(it.int("world_hex_id"))?.int("city_id") to it.str("crew_id") }
            .mapNotNull { (key, claims) ->
                val city = table("world_cities").firstOrNull { it.int("id") == key.first } ?: return@mapNotNull null
                val country = table("world_countries").firstOrNull { it.int("id") == city.int("country_id") }
                mutableMapOf(
                    "region_id" to (country?.get("region_id") ?: JsonNull), "country_id" to city.getValue("country_id"),
                    "city_id" to city.getValue("id"), "crew_id" to JsonPrimitive(key.second), "hex_count" to num(claims.size),
                )
            }
        "friend_activity_feed" -> feed(uid)
        "friendships" -> table(name).filter { uid != null && (it.str("user_id") == uid || it.str("friend_id") == uid) }
        else -> tables[name] ?: throw DbError(404, "42P01", "relation \"public.$name\" does not exist")
    }

    private fun table(name: String): MutableList<Row> = tables.getValue(name)

    /** Friends' games and activities (accepted friendships of [uid] only). */
    private fun feed(uid: String?): List<Row> {
        if (uid == null) return emptyList()
        val friends = table("friendships").filter { it.str("status") == "accepted" }
            .mapNotNull { if (it.str("user_id") == uid) it.str("friend_id") else if (it.str("friend_id") == uid) it.str("user_id") else null }
            .toSet()
        val games = table("game_sessions").filter { it.str("user_id") in friends }.map { g ->
            feedRow("game", g, "started_at", buildJsonObject {
                put("game", g.getValue("game")); put("outcome", g.getValue("outcome")); put("hex_credit", g.getValue("hex_credit"))
            })
        }
        val activities = table("activity_sessions").filter { it.str("user_id") in friends }.map { a ->
            feedRow("activity", a, "started_at", buildJsonObject {
                put("mode", a.getValue("mode")); put("distance_m", a.getValue("distance_m"))
            })
        }
        return games + activities
    }

    private fun feedRow(kind: String, r: Row, at: String, payload: JsonObject): Row = mutableMapOf(
        "kind" to JsonPrimitive(kind), "event_id" to r.getValue("id"), "actor_id" to r.getValue("user_id"),
        "occurred_at" to r.getValue(at), "payload" to payload,
    )

    fun select(name: String, uid: String?, query: Query): List<Row> {
        var rows = rows(name, uid).filter { query.filter.matches(it) }
        query.order?.let { (column, descending) ->
            val sorted = rows.sortedWith { a, b -> compareValues(a[column], b[column]) }
            rows = if (descending) sorted.reversed() else sorted
        }
        query.limit?.let { rows = rows.take(it) }
        return rows.map { project(it, query.columns) }
    }

    private fun project(row: Row, columns: List<String>): Row =
        if (columns.isEmpty() || "*" in columns) row else columns.associateWith { row[it] ?: JsonNull }.toMutableMap()

    // ---- Writes -------------------------------------------------------------------------------

    /** With [upsert], a row that clashes on [key] (default: the table's unique key) is merged. */
    fun insert(name: String, uid: String?, values: List<JsonObject>, upsert: Boolean, key: List<String>?): List<Row> = synchronized(this) {
        val t = tables[name] ?: throw DbError(404, "42P01", "relation \"public.$name\" does not exist")
        values.map { v ->
            val row = defaults(name, v.toMutableMap())
            checkWrite(name, uid, row)
            val existing = (key ?: uniqueKeys[name])?.let { k -> t.firstOrNull { old -> k.all { old[it] == row[it] } } }
            when {
                existing == null -> { t += row; onInsert(name, row); row }
                upsert -> { existing.putAll(row); existing }
                else -> throw DbError(409, "23505", "duplicate key value violates unique constraint \"${name}_pkey\"")
            }
        }
    }

    fun update(name: String, uid: String?, filter: Filter, set: JsonObject): List<Row> = synchronized(this) {
        val targets = rows(name, uid).filter { filter.matches(it) }
            .filter { name != "users" || it.str("id") == uid }
        if (name == "users" && "geo_crew_id" in set) {
            val crewId = set["geo_crew_id"]?.jsonPrimitive?.contentOrNull
            val crew = crew(crewId)
            if (crewId != null && crew != null) {
                val others = table("users").count { it.str("geo_crew_id") == crewId && targets.none { t -> t === it } }
                // A crew at its member_cap takes no one more.
                if (others + targets.size > crew.int("member_cap")!!) {
                    throw DbError(400, "P0001", "crew ${crew.str("name")} is full")
                }
            }
        }
        targets.onEach { it.putAll(set) }
    }

    fun delete(name: String, uid: String?, filter: Filter): List<Row> = synchronized(this) {
        val targets = rows(name, uid).filter { filter.matches(it) }
        table(name).removeAll { r -> targets.any { it === r } }
        targets
    }

    private fun defaults(name: String, row: Row): Row {
        val now = JsonPrimitive(Instant.now().toString())
        if (name in setOf("activity_sessions", "crew_messages", "game_sessions") && row["id"] == null) {
            row["id"] = JsonPrimitive(UUID.randomUUID().toString())
        }
        if (name in setOf("friendships", "crew_messages") && row["created_at"] == null) row["created_at"] = now
        if (name == "friendships" && row["accepted_at"] == null) row["accepted_at"] = JsonNull
        return row
    }

    /** Rows are written as their owner: a user writes only rows that name them. */
    private fun checkWrite(name: String, uid: String?, row: Row) {
        val owner = when (name) {
            "users" -> "id"
            "friendships", "device_tokens", "crew_messages", "activity_sessions" -> "user_id"
            else -> return
        }
        if (uid == null || row.str(owner) != uid) {
            throw DbError(403, "42501", "new row violates row-level security policy for table \"$name\"")
        }
    }

    // ---- Server-side functions ----------------------------------------------------------------

    fun xpRow(crewId: String): Row {
        val ledger = table("crew_xp_ledger").filter { it.str("crew_id") == crewId }
        val earned = ledger.filter { it.str("kind") == "earn" }.sumOf { it.long("amount") ?: 0 }
        val spent = ledger.filter { it.str("kind") == "spend" }.sumOf { it.long("amount") ?: 0 }
        return mutableMapOf(
            "crew_id" to JsonPrimitive(crewId), "earned_xp" to JsonPrimitive(earned),
            "spent_xp" to JsonPrimitive(spent), "available_xp" to JsonPrimitive(earned - spent),
        )
    }

    private fun ledger(crewId: String, kind: String, amount: Long, source: String) {
        table("crew_xp_ledger") += mutableMapOf(
            "crew_id" to JsonPrimitive(crewId), "kind" to JsonPrimitive(kind), "amount" to JsonPrimitive(amount),
            "source" to JsonPrimitive(source), "created_at" to JsonPrimitive(Instant.now().toString()),
        )
    }

    fun crewOf(uid: String): String? = table("users").firstOrNull { it.str("id") == uid }?.str("geo_crew_id")

    /**
     * conquer_hex and conquer_world_hex: the caller's crew pays 100 + 50 x the hex's prior
     * conquests from its available XP (earned - spent); the claim is the crew's until now plus
     * [hours], and the hex's conquest count grows by one.
     */
    fun conquer(uid: String, hexKey: String, hexId: JsonPrimitive, hours: Long, world: Boolean): JsonObject = synchronized(this) {
        val crewId = crewOf(uid) ?: return reply(false, "Join a crew first.")
        if (world && worldHex(hexId.intOrNull) == null) return reply(false, "No such hex.")
        val history = table(if (world) "world_hex_conquests" else "hex_conquest_history")
        val claims = table(if (world) "world_claims" else "hex_claims")
        val count = history.firstOrNull { it[hexKey] == hexId }?.int("conquest_count") ?: 0
        val cost = 100L + 50L * count
        val available = xpRow(crewId).long("available_xp")!!
        if (available < cost) {
            return buildJsonObject {
                put("ok", false); put("message", "Not enough crew XP.")
                put("current_cost", cost); put("current_available", available)
            }
        }
        ledger(crewId, "spend", cost, "conquest")
        val held = claims.firstOrNull { it[hexKey] == hexId && active(it) && it.str("crew_id") == crewId } != null
        val now = Instant.now()
        claims.removeAll { it[hexKey] == hexId }
        claims += mutableMapOf(
            hexKey to hexId, "crew_id" to JsonPrimitive(crewId),
            (if (world) "claimed_by_user_id" else "user_id") to JsonPrimitive(uid),
            "claimed_at" to JsonPrimitive(now.toString()),
            "expires_at" to JsonPrimitive(now.plus(hours, ChronoUnit.HOURS).toString()),
        )
        history.removeAll { it[hexKey] == hexId }
        history += mutableMapOf(hexKey to hexId, "conquest_count" to num(count + 1))
        buildJsonObject {
            put("ok", true)
            if (world) put("extended", held)
            put("xp_cost", cost); put("new_available_xp", available - cost); put("new_conquest_count", count + 1)
        }
    }

    /**
     * sync-step-xp, award_sleep_xp and award_workout_xp: [total] is today's total for the user;
     * [perXp] units of it make 1 XP for the user's crew. A total that did not grow is a noop; a
     * credit is logged in fitness_credit_log.
     */
    fun credit(uid: String, source: String, totalKey: String, total: Int, perXp: Int): JsonObject = synchronized(this) {
        val today = Instant.now().truncatedTo(ChronoUnit.DAYS) // UTC midnight
        val previous = table("fitness_credit_log")
            .filter { it.str("user_id") == uid && it.str("source") == source && Instant.parse(it.str("awarded_at")) >= today }
            .maxOfOrNull { it.int(totalKey) ?: 0 } ?: 0
        val noop = total <= previous
        val counted = maxOf(total, previous)
        val delta = counted / perXp - previous / perXp
        if (!noop) {
            table("fitness_credit_log") += mutableMapOf(
                "user_id" to JsonPrimitive(uid), "source" to JsonPrimitive(source), totalKey to num(total),
                "xp_delta" to num(delta), "awarded_at" to JsonPrimitive(Instant.now().toString()),
            )
            crewOf(uid)?.let { if (delta > 0) ledger(it, "earn", delta.toLong(), source) }
        }
        buildJsonObject {
            put("ok", true); put(totalKey, counted); put("xp_total", counted / perXp); put("xp_delta", delta); put("noop", noop)
        }
    }

    fun searchCrews(q: String): List<Row> {
        val pattern = Regex(".*" + Regex.escape(q.trim()) + ".*", RegexOption.IGNORE_CASE)
        return rows("crews_geojson", null).filter { pattern.matches(it.str("name").orEmpty()) }
    }

    private fun reply(ok: Boolean, message: String) = buildJsonObject { put("ok", ok); put("message", message) }

    // ---- Helpers ------------------------------------------------------------------------------

    private fun crew(id: String?) = table("crews").firstOrNull { it.str("id") == id }
    private fun worldHex(id: Int?) = table("world_hexes").firstOrNull { it.int("id") == id }
    private fun memberCount(crewId: String?) = table("users").count { it.str("geo_crew_id") == crewId }
    private fun active(r: Row) = r.str("expires_at")?.let { Instant.parse(it).isAfter(Instant.now()) } ?: false
    private fun num(n: Int) = JsonPrimitive(n)

    companion object {
        val json = Json { ignoreUnknownKeys = true }

        /** Seed times are written relative to the start: "now", "now-2h", "now+30m", "now-3d". */
        fun relativeTime(v: JsonElement): JsonElement {
            val s = (v as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return v
            val m = Regex("""now(?:([+-])(\d+)([mhd]))?""").matchEntire(s) ?: return v
            val (sign, n, unit) = m.destructured
            val amount = if (n.isEmpty()) 0L else n.toLong() * (if (sign == "-") -1 else 1)
            val u = when (unit) { "m" -> ChronoUnit.MINUTES; "h" -> ChronoUnit.HOURS; else -> ChronoUnit.DAYS }
            return JsonPrimitive(Instant.now().plus(amount, u).toString())
        }

        fun compareValues(a: JsonElement?, b: JsonElement?): Int {
            val x = (a as? JsonPrimitive)?.takeIf { a !is JsonNull }
            val y = (b as? JsonPrimitive)?.takeIf { b !is JsonNull }
            if (x == null || y == null) return if (x == null && y == null) 0 else if (x == null) 1 else -1
            x.doubleOrNull?.let { dx -> y.doubleOrNull?.let { dy -> return dx.compareTo(dy) } }
            val ix = runCatching { Instant.parse(x.content) }.getOrNull()
            val iy = runCatching { Instant.parse(y.content) }.getOrNull()
            if (ix != null && iy != null) return ix.compareTo(iy)
            return x.content.compareTo(y.content)
        }
    }
}

fun Row.str(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
fun Row.int(k: String): Int? = (this[k] as? JsonPrimitive)?.intOrNull
fun Row.long(k: String): Long? = (this[k] as? JsonPrimitive)?.longOrNull

/** A PostgREST select: columns, filter tree, order and limit, read from the query string. */
class Query(val columns: List<String>, val filter: Filter, val order: Pair<String, Boolean>?, val limit: Int?) {
    companion object {
        private val reserved = setOf("select", "order", "limit", "offset", "on_conflict", "columns")

        fun parse(params: List<Pair<String, String>>): Query {
            val columns = params.firstOrNull { it.first == "select" }?.second
                ?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()
            // Only the first order term is used and nullsfirst or nullslast are ignored, unlike
            // PostgREST, which sorts by every listed term.
            val order = params.firstOrNull { it.first == "order" }?.second?.split(',')?.first()?.split('.')
                ?.let { it[0] to (it.getOrNull(1) == "desc") }
            // offset is kept out of the filters but never applied, so every page starts at the
            // first row, unlike PostgREST.
            val limit = params.firstOrNull { it.first == "limit" }?.second?.toIntOrNull()
            return Query(columns, filterOf(params), order, limit)
        }

        fun filterOf(params: List<Pair<String, String>>): Filter = Filter.All(params.filter { it.first !in reserved }.map { (k, v) ->
            when (k) {
                "or" -> Filter.parseGroup("or$v")
                "and" -> Filter.parseGroup("and$v")
                else -> Filter.parseCondition(k, v)
            }
        })
    }
}

sealed interface Filter {
    fun matches(row: Row): Boolean

    class All(val parts: List<Filter>) : Filter {
        override fun matches(row: Row) = parts.all { it.matches(row) }
    }

    class AnyOf(val parts: List<Filter>) : Filter {
        override fun matches(row: Row) = parts.any { it.matches(row) }
    }

    class Condition(val column: String, val op: String, val value: String, val negate: Boolean) : Filter {
        override fun matches(row: Row): Boolean {
            val cell = row[column]
            val text = (cell as? JsonPrimitive)?.takeIf { cell !is JsonNull }?.content
            val result = when (op) {
                "eq" -> text != null && Store.compareValues(cell, literal(value)) == 0
                "neq" -> text != null && Store.compareValues(cell, literal(value)) != 0
                "gt" -> text != null && Store.compareValues(cell, literal(value)) > 0
                "gte" -> text != null && Store.compareValues(cell, literal(value)) >= 0
                "lt" -> text != null && Store.compareValues(cell, literal(value)) < 0
                "lte" -> text != null && Store.compareValues(cell, literal(value)) <= 0
                "like", "ilike" -> text != null && likeRegex(value, op == "ilike").matches(text)
                "in" -> text != null && value.trim('(', ')').split(',').map { it.trim().trim('"') }
                    .any { Store.compareValues(cell, literal(it)) == 0 }
                "is" -> when (value) {
                    "null" -> text == null
                    "true", "false" -> (cell as? JsonPrimitive)?.booleanOrNull == value.toBoolean()
                    else -> false
                }
                else -> throw DbError(400, "PGRST100", "unknown operator $op")
            }
            return result != negate
        }

        private fun literal(v: String): JsonPrimitive = JsonPrimitive(v.trim('"'))

        private fun likeRegex(pattern: String, ignoreCase: Boolean): Regex {
            val body = pattern.map { ch ->
                when (ch) { '%', '*' -> ".*"; '_' -> "."; else -> Regex.escape(ch.toString()) }
            }.joinToString("")
            return if (ignoreCase) Regex(body, RegexOption.IGNORE_CASE) else Regex(body)
        }
    }

    companion object {
        /** `col=op.value`, or `col=not.op.value`. */
        fun parseCondition(column: String, expr: String): Filter {
            val negate = expr.startsWith("not.")
            val rest = if (negate) expr.removePrefix("not.") else expr
            val op = rest.substringBefore('.')
            return Condition(column, op, rest.substringAfter('.'), negate)
        }

        /** `or(a.eq.1,and(b.eq.2,c.gt.3))` */
        fun parseGroup(text: String): Filter {
            val name = text.substringBefore('(')
            val inner = text.substring(name.length + 1, text.length - 1)
            val parts = splitTopLevel(inner).map { part ->
                if (part.startsWith("or(") || part.startsWith("and(")) parseGroup(part)
                else parseCondition(part.substringBefore('.'), part.substringAfter('.'))
            }
            return if (name == "or") AnyOf(parts) else All(parts)
        }

        private fun splitTopLevel(s: String): List<String> {
            val out = mutableListOf<String>()
            var depth = 0
            var start = 0
            s.forEachIndexed { i, ch ->
                when (ch) {
                    '(' -> depth++
                    ')' -> depth--
                    ',' -> if (depth == 0) { out += s.substring(start, i); start = i + 1 }
                }
            }
            out += s.substring(start)
            return out.map { it.trim() }.filter { it.isNotEmpty() }
        }
    }
}

fun List<Row>.toJson(): JsonArray = JsonArray(map { JsonObject(it) })
