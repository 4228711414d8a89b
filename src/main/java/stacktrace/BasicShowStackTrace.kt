/*
 * Implements ShowStackTraceStrategy with no members of its own; ThrowableSuppressor returns it.
 */
package stacktrace

class BasicShowStackTrace : ShowStackTraceStrategy
