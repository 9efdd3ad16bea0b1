package com.example.model

/**
 * إعدادات مخزنة محلياً في Launcher — مش في Firestore.
 */
data class LocalLauncherPrefs(
    val graphicsPreset: GraphicsPreset = GraphicsPreset.BALANCED,
    val language: LauncherLanguage = LauncherLanguage.AR,
    /** تأثيرات الدم في اللعبة */
    val bloodEffectsEnabled: Boolean = true,
    /** دوران الزومبي 3D */
    val zombie3dSpinEnabled: Boolean = true,
)
