/*
 * Checks that ThrowableSuppressor attaches a suppressed exception and returns BasicShowStackTrace
 * as its strategy.
 */
package throwable.suppression

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stacktrace.BasicShowStackTrace

class ThrowableSuppressorTest {

    @Test
    fun addsTheSuppressedExceptionAndGivesTheBasicStrategy() {
        val cause = IllegalStateException("cause")
        val suppressed = RuntimeException("suppressed")
        ThrowableSuppressor().addSuppressed(cause, suppressed)

        // suppressed reads the JDK's getSuppressed array, so exactly one entry is expected.
        assertArrayEquals(arrayOf<Throwable>(suppressed), cause.suppressed)
        assertTrue(ThrowableSuppressor().createStackTraceStrategy() is BasicShowStackTrace)
    }
}
