/*
 * Declares the one entry point that every method's messages pass through.
 */
package A3

import A.ResultCallback

/** What the host calls with each message of one method. */
interface MessageHandler {
    fun handle(message: Any?, callback: ResultCallback)
}
