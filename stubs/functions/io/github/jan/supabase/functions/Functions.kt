/*
 * Replacement for supabase-kt's functions-kt (no 2.x version of it is served): only the members
 * that the app calls. It posts the body as JSON to <supabase url>/functions/v1/<name> with the
 * client's key and the session's token, and hands back the HTTP response.
 */
package io.github.jan.supabase.functions

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.gotrue.auth
import io.github.jan.supabase.plugins.SupabasePlugin
import io.github.jan.supabase.plugins.SupabasePluginProvider
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

class Functions(
    override val config: Config,
    override val supabaseClient: SupabaseClient,
) : SupabasePlugin<Functions.Config> {

    class Config

    val http = HttpClient()

    suspend inline fun <reified T : Any> invoke(function: String, body: T): HttpResponse {
        val token = supabaseClient.auth.currentAccessTokenOrNull() ?: supabaseClient.supabaseKey
        return http.post("${supabaseClient.supabaseHttpUrl}/functions/v1/$function") {
            header("apikey", supabaseClient.supabaseKey)
            header(HttpHeaders.Authorization, "Bearer $token")
            contentType(ContentType.Application.Json)
            setBody(Json.encodeToString(serializer<T>(), body))
        }
    }

    companion object : SupabasePluginProvider<Config, Functions> {
        override val key = "functions"
        override val logger = SupabaseClient.createLogger("Supabase-Functions")
        override fun createConfig(init: Config.() -> Unit) = Config().apply(init)
        override fun create(supabaseClient: SupabaseClient, config: Config) = Functions(config, supabaseClient)
    }
}

val SupabaseClient.functions: Functions
    get() = pluginManager.getPlugin(Functions)
