/*
 * Builds the two reply shapes the host gets: one item on success, two on failure.
 */
package A1

/** A success reply: a list of one item, the result. */
object SuccessFactory {
    fun wrap(result: Any?): List<Any?> = listOf(result)
}

/** A failure reply: a list of two items, the error's class simple name and its message. */
object FailureFactory {
    fun wrap(error: Throwable): List<Any?> = listOf(error.javaClass.simpleName, error.message)
}
