/*
 * Turns each host method into a job that runs its work in runCatching and hands the Result to a
 * ReplyChannel, so every job replies once and a thrown error becomes a failure reply. Jobs share
 * state only through PluginState: loading fills sessionState, setup adds its SessionSetup, session
 * creation needs both, and the store jobs need the engine that InitModelJob opens.
 */
package llm

import A1.Engine
import A1.PluginState
import A1.Session
import A1.SessionState
import android.database.sqlite.SQLiteDatabase
import java.io.File
import kotlin.math.sqrt
import runtime.Embedder
import runtime.LlmModel
import runtime.LlmSession
import runtime.SessionSetup

/**
 * A missing piece of state throws, giving a reply such as ["IllegalStateException", "Model not
 * loaded"].
 */
private fun loadedModel(plugin: PluginState) = plugin.sessionState ?: error("Model not loaded")

private fun createdSession(plugin: PluginState) = plugin.session ?: error("Session not created")

private fun database(plugin: PluginState) = plugin.engine?.database ?: error("Engine not initialized")

private fun readSettings(db: SQLiteDatabase) = db.rawQuery("SELECT key, value FROM settings", null).use {
    buildMap { while (it.moveToNext()) put(it.getString(0), it.getString(1)) }
}

/**
 * A missing or unreadable file throws and gives a failure reply, while success answers null. A new
 * load replaces the old state, its setup included.
 */
fun LoadModelJob(plugin: PluginState, modelPath: String, channel: ReplyChannel) =
    channel.reply(runCatching { plugin.sessionState = SessionState(LlmModel(File(modelPath).readBytes())) })

fun LoadModelBytesJob(plugin: PluginState, bytes: ByteArray, channel: ReplyChannel) =
    channel.reply(runCatching { plugin.sessionState = SessionState(LlmModel(bytes)) })

/** Deletes the model file fileId in the app's files folder; answers whether there was one. */
fun DeleteModelJob(plugin: PluginState, fileId: String, channel: ReplyChannel) =
    channel.reply(runCatching { File(plugin.context.filesDir, fileId).delete() })

/** Keeps on the loaded model the setup that its sessions take. */
fun SetupSessionJob(
    stopSequences: ConfigMap?, systemPrompt: String, tokenId: Long, vocabulary: List<Any?>?, seed: Long?,
    plugin: PluginState, channel: ReplyChannel,
) = channel.reply(runCatching {
    // Only the keys of stopSequences count. Vocabulary items become text through the template, so
    // a null item becomes "null", and a missing seed becomes 0.
    loadedModel(plugin).setup =
        SessionSetup(stopSequences.orEmpty().keys, systemPrompt, tokenId, vocabulary.orEmpty().map { "$it" }, seed ?: 0)
})

fun CreateSessionJob(plugin: PluginState, channel: ReplyChannel) = channel.reply(runCatching {
    val state = loadedModel(plugin)
    // Setup must run first, and the new session replaces any earlier one.
    plugin.session = Session(LlmSession(state.handle, state.setup ?: error("Session not set up")))
})

fun ResetSessionJob(plugin: PluginState, channel: ReplyChannel) =
    channel.reply(runCatching { createdSession(plugin).nativeSession.reset() })

fun StopGenerationJob(plugin: PluginState, channel: ReplyChannel) =
    channel.reply(runCatching { createdSession(plugin).nativeSession.stop() })

fun CountTokensJob(plugin: PluginState, text: String, channel: ReplyChannel) =
    channel.reply(runCatching { loadedModel(plugin).handle.tokenize(text).size.toLong() })

/** Opens the engine's store at modelPath, with its settings. */
fun InitModelJob(plugin: PluginState, modelPath: String, channel: ReplyChannel) = channel.reply(runCatching {
    val store = DatabaseHelper(plugin.context, modelPath)
    val db = store.writableDatabase
    plugin.engine = Engine(db, store, readSettings(db))
})

/** Saves key = value and each entry of configData in settings; answers all the settings. */
fun UpdateConfigJob(plugin: PluginState, configData: ConfigMap?, key: String, value: String, channel: ReplyChannel) =
    channel.reply(runCatching {
        val db = database(plugin)
        // configData is added after key = value, so a repeated key takes configData's value: key
        // "k" = "1" with {"k": 9} saves "9".
        for ((k, v) in mapOf(key to value) + configData.orEmpty()) {
            // Values are saved as their toString text, so 0.5 becomes "0.5", and a null value
            // stays NULL.
            db.execSQL("INSERT OR REPLACE INTO settings VALUES (?, ?)", arrayOf(k, v?.toString()))
        }
        // Re-reading the table answers every saved setting, not just this call's, and refreshes
        // the engine's copy.
        readSettings(db).also { plugin.engine?.settings = it }
    })

/** Closes the engine as handler case 3 does, the database first, and drops it. */
fun CloseEngineJob(plugin: PluginState, channel: ReplyChannel) = channel.reply(runCatching {
    // With no engine this does nothing and still answers success.
    plugin.engine?.run { database?.close(); modelStore?.close() }
    plugin.engine = null
})

fun InitSessionJob(
    plugin: PluginState, name: String, speakerId: String, values: List<Double>, label: String?, channel: ReplyChannel,
) = channel.reply(runCatching {
    // The vector is stored as comma-joined text, so [0.6, 0.8] becomes "0.6,0.8", and saving a
    // name that already exists replaces its row.
    val row = arrayOf(name, speakerId, values.joinToString(","), label)
    database(plugin).execSQL("INSERT OR REPLACE INTO sessions VALUES (?, ?, ?, ?)", row)
})

/**
 * Answers the saved sessions whose cosine similarity to values is at least threshold, best first,
 * at most count, each as [name, speakerId, label, similarity].
 */
fun SearchSessionsJob(plugin: PluginState, values: List<Double>, count: Long, threshold: Double, channel: ReplyChannel) =
    channel.reply(runCatching {
        // Matches are sorted highest first, then cut to count. A negative count makes take throw,
        // which comes back as a failure reply.
        database(plugin).rawQuery("SELECT name, speaker, label, vector FROM sessions", null).use { c ->
            buildList {
                while (c.moveToNext()) {
                    val vector = c.getString(3).split(',').mapNotNull { it.toDoubleOrNull() }
                    // zip pairs entries only up to the shorter vector, while each norm uses its
                    // whole vector. Example: [1, 0] against [3, 4] gives 3 / sqrt(1 × 25) = 0.6.
                    // An all-zero vector gives NaN, which never passes the threshold.
                    val similarity = values.zip(vector).sumOf { (a, b) -> a * b } /
                        sqrt(values.sumOf { it * it } * vector.sumOf { it * it })
                    if (similarity >= threshold) add(listOf(c.getString(0), c.getString(1), c.getString(2), similarity))
                }
            }
        }.sortedByDescending { it[3] as Double }.take(count.toInt())
    })

fun CreateEmbeddingModelJob(
    plugin: PluginState, temperature: Double, topK: Long, topP: Long, repeatPenalty: Double?, stopSequences: String?,
    usePortableBackend: Boolean?, channel: ReplyChannel,
) = channel.reply(runCatching {
    plugin.embeddingModel = Embedder(temperature, topK, topP, repeatPenalty, stopSequences, usePortableBackend)
})

fun ReleaseEmbeddingModelJob(plugin: PluginState, channel: ReplyChannel) = channel.reply(runCatching {
    plugin.embeddingModel?.close()
    plugin.embeddingModel = null
})
