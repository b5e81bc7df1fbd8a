/*
 * Converts a job's Result into the list that the host's callback receives.
 */
package llm

import A.ResultCallback
import A1.FailureFactory
import A1.SuccessFactory
import A3.ReplySink

/** Settings sent as a map of names to values. */
typealias ConfigMap = Map<String, Any?>

/** Carries a job's outcome back to the host as reply number id; a Unit value is answered as null. */
class ReplyChannel(callback: ResultCallback, @JvmField val id: Int) {
    @JvmField val sink: ReplySink = callback

    fun reply(result: Result<Any?>) {
        // Unit becomes null, so a job ending in an assignment answers [null]. An error answers
        // [class name, message].
        sink.reply(result.fold({ SuccessFactory.wrap(it.takeIf { it != Unit }) }, { FailureFactory.wrap(it) }))
    }
}
