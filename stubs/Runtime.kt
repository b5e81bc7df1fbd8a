// A plain stand-in for the on-device LLM runtime, a native library that can't be had here: a model
// is plain text whose words are its vocabulary.
package runtime

import kotlin.math.sqrt
import kotlin.random.Random

private fun words(text: String) = text.split(Regex("\\s+")).filter { it.isNotEmpty() }

class LlmModel(bytes: ByteArray) {
    @JvmField val vocabulary = words(String(bytes))

    fun tokenize(text: String) = words(text)

    /** Nothing to release: the model is held in memory. */
    fun close() {}
}

/** What a session takes; an empty vocabulary stands for the model's. */
class SessionSetup(
    @JvmField val stopSequences: Set<String>,
    @JvmField val systemPrompt: String,
    @JvmField val endTokenId: Long,
    @JvmField val vocabulary: List<String>,
    @JvmField val seed: Long,
)

/** Draws words at random until the end token, a stop sequence, stop() or 32 words. */
class LlmSession(model: LlmModel, private val setup: SessionSetup) {
    private val vocabulary = setup.vocabulary.ifEmpty { model.vocabulary }
    private lateinit var random: Random
    @Volatile private var stopped = false

    init {
        reset()
    }

    fun generateResponse(): String {
        val response = mutableListOf<String>()
        while (!stopped && response.size < 32) {
            val index = random.nextInt(vocabulary.size)
            if (index.toLong() == setup.endTokenId || vocabulary[index] in setup.stopSequences) break
            response += vocabulary[index]
        }
        return response.joinToString(" ")
    }

    /** Starts over, so the next response is the one a new session would give. */
    fun reset() {
        random = Random(setup.seed * 31 + setup.systemPrompt.hashCode())
        stopped = false
    }

    fun stop() {
        stopped = true
    }

    fun close() = stop()
}

/** Counts a text's lower-cased words in topK buckets, scaled to length 1; the other settings are unused. */
class Embedder(
    temperature: Double, private val topK: Long, topP: Long, repeatPenalty: Double?, stopSequences: String?,
    usePortableBackend: Boolean?,
) {
    @JvmField var listener: Any? = null

    fun embed(text: String): List<Double> {
        val counts = DoubleArray(topK.toInt())
        words(text.lowercase()).forEach { counts[Math.floorMod(it.hashCode(), counts.size)]++ }
        val length = sqrt(counts.sumOf { it * it })
        return counts.map { if (length == 0.0) 0.0 else it / length }
    }

    fun close() {
        listener = null
    }
}
