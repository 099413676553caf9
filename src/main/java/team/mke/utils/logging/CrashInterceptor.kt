package team.mke.utils.logging

import io.ktor.util.logging.Logger

/**
 * Handed in by the caller: receives errors that can't be sent back to the client.
 */
fun interface CrashInterceptor {
    fun intercept(error: Throwable, logger: Logger, message: String?, vararg tags: String)
}
