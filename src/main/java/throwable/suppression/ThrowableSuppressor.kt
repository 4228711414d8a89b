/*
 * Adds suppressed exceptions to a Throwable through reflection and supplies a default stack-trace
 * strategy; subclasses can replace either behaviour. The reflective Method handles are looked up
 * once, when the private holder object is first used, and are kept as nullable fields.
 */
package throwable.suppression

import java.lang.reflect.Method

import stacktrace.BasicShowStackTrace
import stacktrace.ShowStackTraceStrategy

open class ThrowableSuppressor {

    /**
     * Add [exception] as a suppressed exception to [cause].
     */
    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        // When no matching addSuppressed method was found, the handle is null and the safe call
        // makes this method do nothing.
        ThrowableMethods.addSuppressedMethod?.invoke(cause, exception)
    }

    /**
     * Returns a new [BasicShowStackTrace] as the default [ShowStackTraceStrategy].
     */
    open fun createStackTraceStrategy(): ShowStackTraceStrategy {
        return BasicShowStackTrace()
    }

    private object ThrowableMethods {
        @JvmField
        val addSuppressedMethod: Method?

        @JvmField
        val getSuppressedMethod: Method?

        init {
            val throwableMethods = Throwable::class.java.methods

            addSuppressedMethod = throwableMethods.firstOrNull {
                it.name == "addSuppressed" && it.parameterTypes.singleOrNull() == Throwable::class.java
            }

            getSuppressedMethod = throwableMethods.firstOrNull {
                // This match uses the name alone, so the first public method called getSuppressed
                // is taken, whatever its parameters.
                it.name == "getSuppressed"
            }
        }
    }
}
