/*
 * Checks each job family through the handlers exactly as the host reaches them, with a fresh
 * PluginState per test because JUnit makes a new instance for each method. Each test walks the
 * state forward, so the order of calls matters: failures are checked before the needed state
 * exists and again after it is dropped.
 */
package llm

import A.ResultCallback
import A1.PluginState
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Sends message to method id as the host does and waits for the reply. */
fun PluginState.send(id: Int, message: Any? = null): List<*> {
    // The callback completes the future, so the reply may arrive on this thread or later. No reply
    // within 10 seconds throws TimeoutException.
    val reply = CompletableFuture<Any?>()
    handlers[id].handle(message, ResultCallback { reply.complete(it) })
    return reply.get(10, TimeUnit.SECONDS) as List<*>
}

@RunWith(RobolectricTestRunner::class)
class LlmPluginHandlerTest {
    private val plugin = PluginState(RuntimeEnvironment.getApplication())

    /**
     * [null] is what a job ending in Unit answers.
     */
    private fun ok(id: Int, message: Any? = null) = assertEquals(listOf(null), plugin.send(id, message))

    private fun failure(message: String) = listOf("IllegalStateException", message)

    @Test
    fun modelAndSessionJobsAndCutResponses() {
        val path = File(plugin.context.filesDir, "model.txt").apply { writeText("a b\nc d") }.path
        val setup = listOf(-1L, "hi", null, null, 7L)
        assertEquals(2, plugin.send(7, listOf("$path.missing")).size)
        ok(7, listOf(path))
        // Runs of spaces split into nothing, so " x y  z " counts three tokens.
        assertEquals(listOf(3L), plugin.send(18, listOf(" x y  z ")))
        assertEquals(failure("Session not created"), plugin.send(11))
        assertEquals(failure("Session not set up"), plugin.send(1))
        ok(10, setup)
        ok(1)
        val first = plugin.send(9)
        // With no vocabulary in the setup, the words come from the model's four.
        assertEquals(setOf("a", "b", "c", "d"), (first[0] as String).split(" ").toSet())
        ok(11)
        // Reset reseeds with the same seed and prompt, so the response repeats.
        assertEquals(first, plugin.send(9))
        ok(17)
        // After stop, generation yields nothing until a reset.
        assertEquals(listOf(""), plugin.send(9))
        // The first setup ends on token index 1 and the second on stop word "x", so either way
        // only "w" can come out.
        for (cut in listOf(listOf(1L, "", listOf("w", "x"), null, 3L), listOf(9L, "", listOf("w", "x"), mapOf("x" to 1), 3L))) {
            plugin.send(10, cut)
            plugin.send(1)
            assertEquals(setOf("w"), (plugin.send(9)[0] as String).split(" ").toSet())
        }
        ok(5)
        assertEquals(failure("Session not created"), plugin.send(9))
        ok(2)
        // The test expects id 2 to have dropped the model.
        assertEquals(failure("Model not loaded"), plugin.send(10, setup))
        ok(8, listOf("x y".toByteArray()))
        assertEquals(listOf("x", "y"), plugin.sessionState?.handle?.vocabulary)
        // File.delete answers false once the file is gone.
        assertEquals(listOf(true), plugin.send(15, listOf("model.txt")))
        assertEquals(listOf(false), plugin.send(15, listOf("model.txt")))
    }

    @Test
    fun storeJobs() {
        val store = listOf(File(plugin.context.filesDir, "store.db").path)
        val search = listOf(listOf(1.0, 0.0), 5L, 0.5)
        val noEngine = failure("Engine not initialized")
        assertEquals(noEngine, plugin.send(13, listOf("k", "1", null)))
        ok(6, store)
        plugin.send(13, listOf("k", "1", mapOf("t" to 0.5)))
        val settings = mapOf("k" to "2", "t" to "0.5")
        // The update saved 0.5 as text, and this second update overwrote k.
        assertEquals(listOf(settings), plugin.send(13, listOf("k", "2", null)))
        plugin.send(19, listOf("s1", "p1", listOf(0.0, 1.0), null))
        // Saving s1 again replaces its row.
        ok(19, listOf("s1", "p1", listOf(2.0, 0.0), "L"))
        plugin.send(19, listOf("s2", "p2", listOf(3.0, 4.0), null))
        plugin.send(19, listOf("s3", "p3", listOf(0.0, 1.0), null))
        val best = listOf("s1", "p1", "L", 1.0)
        // Against [1, 0], s1 [2, 0] scores 2 / sqrt(1 × 4) = 1.0 and s2 [3, 4] scores 3 / 5 = 0.6,
        // while s3 [0, 1] scores 0 and is dropped.
        assertEquals(listOf(listOf(best, listOf("s2", "p2", null, 0.6))), plugin.send(20, search))
        assertEquals(listOf(listOf(best)), plugin.send(20, listOf(listOf(1.0, 0.0), 1L, 0.5)))
        ok(12)
        assertEquals(noEngine, plugin.send(20, search))
        plugin.send(6, store)
        // Reopening the same file reloads the saved settings.
        assertEquals(settings, plugin.engine?.settings)
        ok(3)
        assertEquals(noEngine, plugin.send(20, search))
    }

    @Test
    fun embeddingJobs() {
        val settings = listOf(0.7, 7L, 1L, null, null, null)
        val notCreated = failure("Embedding model not initialized. Call createEmbeddingModel first.")
        ok(4, settings)
        // topK 7 gives seven buckets. "hello" twice and "there" once, in separate buckets, give 2
        // / sqrt(5) ≈ 0.8944, and "HELLO" lower-cases into the same bucket as "hello".
        val vectors = plugin.send(16, listOf(listOf("Hello there hello", "HELLO")))[0] as List<List<Double>>
        assertEquals(listOf(7, 7), vectors.map { it.size })
        assertEquals(0.8944, vectors[0].max(), 1e-4)
        assertEquals(vectors[0].indexOf(vectors[0].max()), vectors[1].indexOf(1.0))
        assertEquals(listOf(emptyList<Double>()), plugin.send(16, listOf(emptyList<String>())))
        ok(0)
        assertEquals(notCreated, plugin.send(16, listOf(listOf("a"))))
        plugin.send(4, settings)
        ok(14)
        assertEquals(notCreated, plugin.send(16, listOf(listOf("a"))))
    }
}
