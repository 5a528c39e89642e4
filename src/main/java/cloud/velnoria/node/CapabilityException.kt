package cloud.velnoria.node

/**
 * Carries a string code and whether the caller may retry alongside the message.
 */
class CapabilityException(
    val code: String,
    override val message: String,
    val retryable: Boolean,
) : Exception(message)
