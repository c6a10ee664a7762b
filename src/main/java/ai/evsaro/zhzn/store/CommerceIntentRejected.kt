package ai.evsaro.zhzn.store

/**
 * Thrown by a caller's sender when the commerce server refuses an intent; syncOne reads its
 * HTTP code and whether the program is disabled to decide if the row needs attention.
 */
class CommerceIntentRejected(
    val httpCode: Int,
    val programDisabled: Boolean,
) : Exception("commerce_intent_rejected")
