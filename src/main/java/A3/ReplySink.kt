/*
 * Declares the single-method reply hook that ResultCallback extends.
 */
package A3

/** Takes the one reply to a message. */
fun interface ReplySink {
    fun reply(reply: Any?)
}
