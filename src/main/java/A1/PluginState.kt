/*
 * Holds the state all jobs share. Each nullable field is filled or cleared by a load, setup,
 * session, store or embedder job, and jobs that need a missing one fail. Engine bundles the open
 * database, its helper and the cached settings. SessionState pairs the loaded model with the setup
 * its sessions will use. Each of the 21 handlers gets this state and its own index.
 */
package A1

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import llm.DatabaseHelper
import llm.LlmPluginHandler
import runtime.Embedder
import runtime.LlmModel
import runtime.LlmSession
import runtime.SessionSetup

/** The plug-in's state. The host sends method i's messages to handlers[i], 20 standing for every other id. */
class PluginState(@JvmField val context: Context) {
    @JvmField val scope = CoroutineScope(Dispatchers.IO)
    @JvmField var engine: Engine? = null
    @JvmField var sessionState: SessionState? = null
    @JvmField var session: Session? = null
    @JvmField var embeddingModel: Embedder? = null
    @JvmField val handlers = List(21) { LlmPluginHandler(this, it) }
}

class Engine(
    @JvmField var database: SQLiteDatabase?,
    @JvmField var modelStore: DatabaseHelper?,
    @JvmField var settings: Map<String, String?>?,
)

class SessionState(@JvmField val handle: LlmModel, @JvmField var setup: SessionSetup? = null)

class Session(@JvmField val nativeSession: LlmSession)
