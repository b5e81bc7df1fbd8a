/*
 * Routes one incoming plugin message to an operation chosen by the fixed methodId, replying
 * through the supplied callback. Argument-carrying messages arrive as a positional List that is
 * cast element by element. Closing and releasing steps run inline and reply at once. Every other
 * branch launches a job in plugin.scope and hands it a ReplyChannel, so its reply comes later from
 * that coroutine. Inline branches reply through checkAndReplyResult; the generate and embed
 * branches reply through checkAndReplySink.
 */
package llm

import A.ResultCallback
import A1.FailureFactory
import A1.PluginState
import A1.SuccessFactory
import A3.MessageHandler
import A3.ReplySink
import kotlinx.coroutines.launch

/**
 * Each instance serves one methodId fixed at construction, so the same handler always runs the
 * same branch whatever message it receives.
 */
class LlmPluginHandler(
    @JvmField val plugin: PluginState,
    @JvmField val methodId: Int,
) : MessageHandler {

    /**
     * Argument casts run on the calling thread before any launch, so a message of the wrong shape
     * throws out of handle itself rather than becoming a failure reply.
     */
    override fun handle(message: Any?, callback: ResultCallback) {
        when (methodId) {
            0 -> plugin.scope.launch {
                ReleaseEmbeddingModelJob(plugin, ReplyChannel(callback, 5))
            }
            1 -> plugin.scope.launch {
                CreateSessionJob(plugin, ReplyChannel(callback, 12))
            }
            2 -> {
                try {
                    // The field is cleared only after close returns; if close throws, sessionState
                    // keeps its old value and the exception is sent back as a failure.
                    plugin.sessionState?.handle?.close()
                    plugin.sessionState = null
                    checkAndReplyResult(Result.success(Unit), callback)
                } catch (e: Exception) {
                    checkAndReplyResult(Result.failure(e), callback)
                }
            }
            3 -> {
                try {
                    // Closes the database before the model store, so an exception from the
                    // database close leaves the model store open and plugin.engine still set.
                    plugin.engine?.let { e->
                        e.database?.close()
                        e.database = null
                        e.modelStore?.close()
                        e.modelStore = null
                        e.settings = null
                    }
                    plugin.engine = null
                    checkAndReplyResult(Result.success(Unit), callback)
                } catch (e: Exception) {
                    checkAndReplyResult(Result.failure(e), callback)
                }
            }
            4 -> {
                // Expects at least six positional entries; the first three must be non-null, and a
                // shorter list throws IndexOutOfBoundsException here.
                val args = message as List<Any?>
                val temperature = args[0] as Double
                val topK = args[1] as Long
                val topP = args[2] as Long
                val repeatPenalty = args[3] as Double?
                val stopSequences = args[4] as String?
                val usePortableBackend = args[5] as Boolean?
                plugin.scope.launch {
                    CreateEmbeddingModelJob(plugin, temperature, topK, topP, repeatPenalty, stopSequences, usePortableBackend, ReplyChannel(callback, 1))
                }
            }
            5 -> {
                // closeSession
                try {
                    // Closes plugin.session, a different field from the sessionState cleared in
                    // branch 2.
                    plugin.session?.nativeSession?.close()
                    plugin.session = null
                    checkAndReplyResult(Result.success(Unit), callback)
                } catch (e: Exception) {
                    checkAndReplyResult(Result.failure(e), callback)
                }
            }
            6 -> {
                val args = message as List<Any?>
                val modelPath = args[0] as String
                plugin.scope.launch {
                    InitModelJob(plugin, modelPath, ReplyChannel(callback, 6))
                }
            }
            7 -> {
                val args = message as List<Any?>
                val modelPath = args[0] as String
                plugin.scope.launch {
                    LoadModelJob(plugin, modelPath, ReplyChannel(callback, 11))
                }
            }
            8 -> {
                val args = message as List<Any?>
                val bytes = args[0] as ByteArray
                plugin.scope.launch {
                    LoadModelBytesJob(plugin, bytes, ReplyChannel(callback, 4))
                }
            }
            9 -> plugin.scope.launch {
                // generateResponse
                val sink = ReplyChannel(callback, 0).sink
                try {
                    // Without a created session, the IllegalStateException is caught below and
                    // sent back as a failure reply rather than propagating out of the coroutine.
                    val state = plugin.session ?: throw IllegalStateException("Session not created")
                    val result: String = state.nativeSession.generateResponse()
                    checkAndReplySink(sink, Result.success(result))
                } catch (e: Exception) {
                    checkAndReplySink(sink, Result.failure(e))
                }
            }
            10 -> {
                val args = message as List<Any?>
                // The last three entries may be null; the first two must be present with exactly
                // these types.
                val tokenId = args[0] as Long
                val systemPrompt = args[1] as String
                val vocabulary = args[2] as List<Any?>?
                val stopSequences = args[3] as ConfigMap?
                val seed = args[4] as Long?
                plugin.scope.launch {
                    SetupSessionJob(stopSequences, systemPrompt, tokenId, vocabulary, seed, plugin, ReplyChannel(callback, 2))
                }
            }
            11 -> plugin.scope.launch {
                ResetSessionJob(plugin, ReplyChannel(callback, 14))
            }
            12 -> plugin.scope.launch {
                CloseEngineJob(plugin, ReplyChannel(callback, 16))
            }
            13 -> {
                val args = message as List<Any?>
                val key = args[0] as String
                val value = args[1] as String
                val configData = args[2] as ConfigMap?
                plugin.scope.launch {
                    UpdateConfigJob(plugin, configData, key, value, ReplyChannel(callback, 10))
                }
            }
            14 -> {
                // release the embedding model
                try {
                    // Only drops the listener and the reference; no close is called on the
                    // embedding model here.
                    plugin.embeddingModel?.let { e->
                        e.listener = null
                    }
                    plugin.embeddingModel = null
                    checkAndReplyResult(Result.success(Unit), callback)
                } catch (e: Exception) {
                    checkAndReplyResult(Result.failure(e), callback)
                }
            }
            15 -> {
                val args = message as List<Any?>
                val fileId = args[0] as String
                plugin.scope.launch {
                    DeleteModelJob(plugin, fileId, ReplyChannel(callback, 8))
                }
            }
            16 -> {
                val args = message as List<Any?>
                val texts = args[0] as List<String>
                plugin.scope.launch {
                    // embed every text with the embedding model
                    val sink = ReplyChannel(callback, 7).sink
                    try {
                        // Fails fast with a message naming the call needed first, before any text
                        // is processed.
                        plugin.embeddingModel
                            ?: throw IllegalStateException("Embedding model not initialized. Call createEmbeddingModel first.")
                        // Results keep the order and count of the input texts; an empty list
                        // yields an empty success. If branch 14 clears the model while this runs,
                        // the resulting exception is caught and replied as a failure.
                        val results = texts.map { text -> plugin.embeddingModel!!.embed(text) }
                        checkAndReplySink(sink, Result.success(results))
                    } catch (e: Exception) {
                        checkAndReplySink(sink, Result.failure(e))
                    }
                }
            }
            17 -> plugin.scope.launch {
                StopGenerationJob(plugin, ReplyChannel(callback, 3))
            }
            18 -> {
                val args = message as List<Any?>
                val text = args[0] as String
                plugin.scope.launch {
                    CountTokensJob(plugin, text, ReplyChannel(callback, 15))
                }
            }
            19 -> {
                val args = message as List<Any?>
                val name = args[0] as String
                val speakerId = args[1] as String
                val values = args[2] as List<Double>
                val label = args[3] as String?
                plugin.scope.launch {
                    InitSessionJob(plugin, name, speakerId, values, label, ReplyChannel(callback, 13))
                }
            }
            else -> {
                // Any methodId outside 0 to 19, including a negative one, ends up in this branch.
                val args = message as List<Any?>
                val values = args[0] as List<Double>
                val count = args[1] as Long
                val threshold = args[2] as Double
                plugin.scope.launch {
                    SearchSessionsJob(plugin, values, count, threshold, ReplyChannel(callback, 9))
                }
            }
        }
    }

    // Void results are always answered with a null payload.
    private fun checkAndReplyResult(result: Result<Unit>, callback: ResultCallback) {
        // Turns a Result into exactly one reply: the wrapped error on failure, or a success
        // wrapper around null for the Unit case.
        val error = result.exceptionOrNull()
        if (error != null) {
            callback.reply(FailureFactory.wrap(error))
        } else {
            callback.reply(SuccessFactory.wrap(null))
        }
    }

    /**
     * Same shape as checkAndReplyResult, but it answers through a ReplySink and forwards the
     * success value itself; for example, the list of embeddings built in branch 16 is passed on
     * unchanged.
     */
    private fun checkAndReplySink(sink: ReplySink, result: Result<Any?>) {
        val error = result.exceptionOrNull()
        if (error != null) {
            sink.reply(FailureFactory.wrap(error))
        } else {
            sink.reply(SuccessFactory.wrap(result.getOrNull()))
        }
    }

}
