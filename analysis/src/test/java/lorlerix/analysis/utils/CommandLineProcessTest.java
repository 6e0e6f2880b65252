/*
 * Checks that CommandLineProcess.execute returns the child's exit code. It also checks that in
 * debug mode the child's output reaches System.out and no non-daemon executor thread is left
 * behind.
 */
package lorlerix.analysis.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class CommandLineProcessTest {

    private static boolean executorThreadAlive() {
        // Executors' default thread factory names its threads pool-. A non-daemon one would keep
        // the JVM from exiting.
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> !thread.isDaemon() && thread.getName().startsWith("pool-"));
    }

    @Test
    public void executeReturnsTheExitCodeAndPrintsTheOutputInDebug() throws InterruptedException {
        assertEquals(0, new CommandLineProcess(".", new String[] {"true"}).execute());
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            assertEquals(3, new CommandLineProcess(".", new String[] {"sh", "-c", "echo hi; exit 3"}, true).execute());
            long deadline = System.currentTimeMillis() + 5000;
            // The output may arrive after execute returns, so this polls for up to five seconds
            // until "hi" appears and the thread is gone.
            while ((!printed.toString().contains("hi") || executorThreadAlive()) && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
        } finally {
            System.setOut(out);
        }
        assertEquals("hi\n", printed.toString());
        assertFalse("an executor thread would keep the JVM alive", executorThreadAlive());
    }
}
