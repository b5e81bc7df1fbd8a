package A

import A3.ReplySink

/** The host's callback for a message's reply. */
fun interface ResultCallback : ReplySink
