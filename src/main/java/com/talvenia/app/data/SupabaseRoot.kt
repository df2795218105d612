package com.talvenia.app.data

import android.content.Context
import com.talvenia.app.R
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.functions.Functions
import io.github.jan.supabase.gotrue.Auth
import io.github.jan.supabase.gotrue.MemoryCodeVerifierCache
import io.github.jan.supabase.gotrue.MemorySessionManager
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.realtime.Realtime

/**
 * The app's one Supabase client, set up once from the supabase_url and supabase_anon_key
 * settings. A blank url leaves [client] null: demo mode, where the Offline repositories answer.
 */
object SupabaseRoot {
    var client: SupabaseClient? = null
        private set
    private var configured = false

    val crewRepository: CrewRepository
        get() = client?.let(::LiveCrewRepository) ?: OfflineCrewRepository

    val hexClaimsRepository: HexClaimsRepository
        get() = client?.let(::LiveHexClaimsRepository) ?: OfflineHexClaimsRepository

    fun isLive(): Boolean = client != null

    /** Reads the settings on the first call only. */
    fun setUp(context: Context) {
        if (!configured) {
            setUp(context.getString(R.string.supabase_url), context.getString(R.string.supabase_anon_key))
        }
    }

    fun setUp(url: String, anonKey: String) {
        configured = true
        client = if (url.isBlank()) null else createSupabaseClient(url.trim(), anonKey.trim()) {
            // The session lives as long as the app's process.
            install(Auth) {
                sessionManager = MemorySessionManager()
                codeVerifierCache = MemoryCodeVerifierCache()
            }
            install(Postgrest)
            install(Realtime)
            install(Functions)
        }
    }
}
