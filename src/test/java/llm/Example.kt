/*
 * Runs a full session against a fresh PluginState under Robolectric, so that filesDir and SQLite
 * work, and prints each id with its reply list instead of asserting.
 */
package llm

import A1.PluginState
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Plays the host: sends every method a message, in an order that makes sense, and prints each reply. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val plugin = PluginState(RuntimeEnvironment.getApplication())
        val model = File(plugin.context.filesDir, "model.txt").apply { writeText("the quick brown fox jumps over a lazy dog") }
        val store = listOf("${plugin.context.filesDir}/store.db")
        val embedder = listOf(0.7, 8L, 1L, null, null, null)
        // The order follows what the jobs need: model before setup, setup before session, and the
        // store opened before saving and searching. Searching [0.9, 0.1] with count 1 keeps only
        // alice at about 0.994, ahead of bob at about 0.685.
        val steps = listOf(
            8 to listOf("a b c".toByteArray()), 7 to listOf(model.path), 18 to listOf("count these tokens"),
            10 to listOf(-1L, "hi", null, mapOf("fox" to true), 42L), 1 to null, 9 to null, 17 to null, 11 to null,
            9 to null, 6 to store, 13 to listOf("language", "en", mapOf("topK" to 8)),
            19 to listOf("alice", "p1", listOf(1.0, 0.0), "hi"), 19 to listOf("bob", "p2", listOf(0.6, 0.8), null),
            20 to listOf(listOf(0.9, 0.1), 1L, 0.5), 12 to null, 6 to store, 3 to null, 4 to embedder,
            16 to listOf(listOf("hello there", "hi")), 0 to null, 4 to embedder, 14 to null, 5 to null, 2 to null,
            15 to listOf("model.txt"),
        )
        for ((id, message) in steps) println("$id -> ${plugin.send(id, message)}")
    }
}
