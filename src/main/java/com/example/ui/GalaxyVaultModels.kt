/*
 * Plain data holders for Galaxy Vault screens, with no behaviour beyond what Kotlin data classes
 * generate: equality, copy and toString. The Display classes form a tree. A DisplayLevel holds its
 * videos and quizzes, each DisplayVideo holds its comments, and each DisplayQuiz holds its
 * questions with their options. The Input classes carry form values, and QuizStat and QuestionStat
 * carry per-quiz and per-question figures. Text comes in paired Ar and En fields throughout.
 */
package com.example.ui

/**
 * Has the same three fields as DisplayQuizOption, so an option can be carried across by copying
 * each field.
 */
data class QuizOptionInput(
    val textAr: String,
    val textEn: String,
    val isCorrect: Boolean
)

/**
 * Every field has a default, so VideoInput() is an empty form with empty strings and a knowledgeXp
 * of 50.
 */
data class VideoInput(
    val id: String = "",
    val titleAr: String = "",
    val titleEn: String = "",
    val descAr: String = "",
    val descEn: String = "",
    val videoUrl: String = "",
    val knowledgeXp: Int = 50
)

data class GalaxyVaultLevel(
    val id: String,
    val titleArabic: String,
    val titleEnglish: String,
    val description: String,
    val isUnlocked: Boolean,
    val isCompleted: Boolean,
    val requiredRank: String
)

data class QuizStat(
    val quizId: String,
    val quizTitle: String,
    val playersCount: Int,
    val averageScore: Double,
    val completionRate: Double
)

data class QuestionStat(
    val questionText: String,
    val correctCount: Int,
    val wrongCount: Int,
    val successRate: Double
)

data class DisplayComment(
    val id: String,
    val userName: String,
    val adminName: String,
    val text: String,
    val createdAt: Long
)

data class DisplayVideo(
    val id: String,
    val titleAr: String,
    val titleEn: String,
    val descAr: String,
    val descEn: String,
    val videoUrl: String,
    val knowledgeXp: Int,
    val isCompleted: Boolean,
    val isCurrent: Boolean,
    val iconEmoji: String,
    val comments: List<DisplayComment>
)

data class DisplayQuizOption(
    val textAr: String,
    val textEn: String,
    val isCorrect: Boolean
)

/**
 * Holds both patternUri and patternBase64 as plain strings; nothing here requires either one to be
 * non-empty.
 */
data class DisplayQuestion(
    val questionAr: String,
    val questionEn: String,
    val options: List<DisplayQuizOption>,
    val explanationAr: String,
    val explanationEn: String,
    val patternUri: String,
    val patternBase64: String
)

data class DisplayQuiz(
    val id: String,
    val titleAr: String,
    val titleEn: String,
    val descAr: String,
    val descEn: String,
    val xpReward: Int,
    val isCompleted: Boolean,
    val isCurrent: Boolean,
    val questions: List<DisplayQuestion>
)

data class DisplayLevel(
    val id: String,
    val titleAr: String,
    val titleEn: String,
    val descAr: String,
    val descEn: String,
    val isUnlocked: Boolean,
    val isCompleted: Boolean,
    val requiredRank: String,
    val iconEmoji: String,
    val themeColorHex: String,
    val videos: List<DisplayVideo>,
    val quizzes: List<DisplayQuiz>
)

/**
 * customCaptainName is the only nullable field among these models; unlockedAnomalies is a Set, so
 * adding an id twice keeps one entry.
 */
data class PlanetProgress(
    val completedLevels: Int,
    val totalLevels: Int,
    val progressPct: Float,
    val currentCaptainRank: String,
    val customCaptainName: String?,
    val unlockedAnomalies: Set<String>
)
