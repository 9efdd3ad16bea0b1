package com.example.auth

import android.content.Context
import android.content.SharedPreferences
import com.example.data.ExtendedHubRepository
import com.example.model.GameDbSession
import com.example.model.LauncherLanguage
import com.example.model.StaffRole
import com.example.network.postGameApi
import com.example.ui.GameDbRoleTransform
import com.example.ui.stringsFor
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.transformLatest
import org.json.JSONObject

/**
 * The signed-in game-database account. The session is kept in SharedPreferences and re-validated
 * against the game's API at start ([refreshSession]); the API actions are {"a":"login"},
 * {"a":"register"}, {"a":"session"} and {"a":"logout"}.
 */
object GameAccountStore {
    private const val PREFS_NAME = "game_account"
    private const val KEY_SESSION = "session"

    private var prefs: SharedPreferences? = null
    private val _session = MutableStateFlow<GameDbSession?>(null)

    /** The application context given to [init]; the auth flows reach Firestore through it. */
    internal lateinit var context: Context
        private set

    /** The signed-in session, or null. */
    val session: StateFlow<GameDbSession?> = _session.asStateFlow()

    /** Binds the store to the app's preferences and loads the stored session. */
    fun init(context: Context) {
        this.context = context.applicationContext
        val store = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs = store
        _session.value = store.getString(KEY_SESSION, null)?.let { runCatching { decode(JSONObject(it)) }.getOrNull() }
    }

    /**
     * Asks the game's API whether the stored session still holds. A refused session is dropped; an
     * accepted one takes the account's current role and kills. Without an answer the stored
     * session stays.
     */
    suspend fun refreshSession(context: Context) {
        if (prefs == null) init(context)
        val current = _session.value ?: return
        val answer = try {
            postGameApi(JSONObject().put("a", "session").put("user", current.username).put("token", current.token))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return
        }
        when {
            answer.optBoolean("ok") -> save(
                current.copy(
                    dbRole = StaffRole.fromRaw(answer.optString("role")),
                    kills = answer.optInt("kills", current.kills),
                    verifiedAtMillis = System.currentTimeMillis()
                )
            )
            answer.optString("error") == "invalid_session" -> save(null)
        }
    }

    /**
     * The session account's username and staff role: the higher of its database role and its
     * staff_accounts role ([GameDbRoleTransform]); no username and PLAYER without a session.
     * transformLatest drops the previous session's observer whenever the session changes.
     */
    fun staffRoleFlow(): Flow<Pair<String?, StaffRole>> = session.transformLatest { session ->
        GameDbRoleTransform(ExtendedHubRepository(launcherFirestore())).transform(this, session)
    }

    /**
     * Signs in to the game database and stores the session. As the login dialog does, a new
     * account (or one without a password) is given this password first. Failures carry the
     * launcher's "sign-in failed" text in [lang].
     */
    suspend fun signInWithGameDatabase(
        context: Context,
        username: String,
        password: String,
        lang: LauncherLanguage
    ): Result<GameDbSession> {
        if (prefs == null) init(context)
        val user = username.trim()
        val login = JSONObject().put("a", "login").put("user", user).put("pass", password)
        return try {
            var answer = postGameApi(login)
            var created = false
            if (answer.optString("error") in setOf("new_user", "missing_password")) {
                val registered = postGameApi(JSONObject().put("a", "register").put("user", user).put("pass", password))
                if (registered.optBoolean("ok")) {
                    created = registered.optBoolean("created")
                    answer = postGameApi(login)
                }
            }
            if (!answer.optBoolean("ok")) error(answer.optString("error"))
            val session = GameDbSession(
                username = answer.optString("user", user),
                token = answer.getString("token"),
                dbRole = StaffRole.fromRaw(answer.optString("role")),
                kills = answer.optInt("kills"),
                isNewAccount = created
            )
            save(session)
            Result.success(session)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(IllegalStateException(stringsFor(lang).dbLoginFailed, e))
        }
    }

    /** Forgets the session here and ends it on the server when it can be reached. */
    suspend fun signOut() {
        val current = _session.value ?: return
        save(null)
        runCatching { postGameApi(JSONObject().put("a", "logout").put("token", current.token)) }
    }

    private fun save(session: GameDbSession?) {
        _session.value = session
        val editor = prefs?.edit() ?: return
        if (session == null) editor.remove(KEY_SESSION) else editor.putString(KEY_SESSION, encode(session).toString())
        editor.apply()
    }

    private fun encode(s: GameDbSession) = JSONObject()
        .put("username", s.username)
        .put("token", s.token)
        .put("role", s.dbRole.raw)
        .put("kills", s.kills)
        .put("deviceId", s.deviceId)
        .put("isNewAccount", s.isNewAccount)
        .put("verifiedAtMillis", s.verifiedAtMillis)

    private fun decode(o: JSONObject) = GameDbSession(
        username = o.getString("username"),
        token = o.getString("token"),
        dbRole = StaffRole.fromRaw(o.optString("role")),
        kills = o.optInt("kills"),
        deviceId = o.optString("deviceId"),
        isNewAccount = o.optBoolean("isNewAccount"),
        verifiedAtMillis = o.optLong("verifiedAtMillis")
    )
}
