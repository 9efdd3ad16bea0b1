/*
 * Loads four user settings from their own preferences file once and publishes them as an immutable
 * LocalLauncherPrefs through a StateFlow shared across the process. Until init runs, collectors
 * see the LocalLauncherPrefs() defaults. Each setter first writes its key with apply() and then
 * swaps in a copy of the current value with one field changed, so observers get a new emission for
 * each change.
 */
package com.example.data

import android.content.Context
import com.example.model.GraphicsPreset
import com.example.model.LauncherLanguage
import com.example.model.LocalLauncherPrefs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * App-wide holder for the launcher's user-tunable preferences (graphics preset,
 * language, blood effects, zombie 3D spin). Backed by its own SharedPreferences
 * file and exposed as a single [StateFlow].
 */
object LauncherPrefsStore {
    private const val FILE = "z4k_launcher_user_prefs"
    private const val KEY_GRAPHICS = "graphics_preset"
    private const val KEY_LANGUAGE = "launcher_language"
    private const val KEY_BLOOD = "blood_effects_enabled"
    private const val KEY_ZOMBIE_SPIN = "zombie_3d_spin_enabled"

    private val _state = MutableStateFlow(LocalLauncherPrefs())
    val state: StateFlow<LocalLauncherPrefs> = _state.asStateFlow()

    /**
     * Volatile makes an init completed on one thread visible to later init calls on other threads.
     */
    @Volatile
    private var initialized = false

    /** Safe to call repeatedly — only the first call touches disk. */
    fun init(context: Context) {
        if (initialized) return
        val prefs = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        // Missing keys pass null to fromKey and fromCode, and the two boolean settings default to
        // true.
        _state.value = LocalLauncherPrefs(
            graphicsPreset = GraphicsPreset.fromKey(prefs.getString(KEY_GRAPHICS, null)),
            language = LauncherLanguage.fromCode(prefs.getString(KEY_LANGUAGE, null)),
            bloodEffectsEnabled = prefs.getBoolean(KEY_BLOOD, true),
            zombie3dSpinEnabled = prefs.getBoolean(KEY_ZOMBIE_SPIN, true)
        )
        // The flag is set only after the loaded state has been published.
        initialized = true
    }

    fun setGraphicsPreset(context: Context, preset: GraphicsPreset) {
        val prefs = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_GRAPHICS, preset.key).apply()
        // The copy keeps the other three fields from the current state. Before init, those are
        // still the constructor defaults.
        _state.value = _state.value.copy(graphicsPreset = preset)
    }

    fun setLanguage(context: Context, language: LauncherLanguage) {
        val prefs = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_LANGUAGE, language.code).apply()
        _state.value = _state.value.copy(language = language)
    }

    fun setBloodEffectsEnabled(context: Context, enabled: Boolean) {
        val prefs = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        prefs.edit().putBoolean(KEY_BLOOD, enabled).apply()
        _state.value = _state.value.copy(bloodEffectsEnabled = enabled)
    }

    fun setZombie3dSpinEnabled(context: Context, enabled: Boolean) {
        val prefs = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        prefs.edit().putBoolean(KEY_ZOMBIE_SPIN, enabled).apply()
        _state.value = _state.value.copy(zombie3dSpinEnabled = enabled)
    }
}
