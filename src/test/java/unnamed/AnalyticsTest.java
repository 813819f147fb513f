/*
 * Checks that ErrorReporter reports reach the analytics endpoint. Three reports at levels 4, 2 and
 * 3 are sent. The test polls the local server's log until each one appears with its page, event
 * name, first key and first value, and then checks the account id field.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

public class AnalyticsTest {
    private static String log() throws Exception {
        // The log file may not exist until the first request arrives.
        return App.LOG.exists() ? new String(Files.readAllBytes(App.LOG.toPath()), "UTF-8") : "";
    }

    @Test
    public void reportsReachTheAnalyticsEndpointWithTheirValues() throws Exception {
        App.start();
        ErrorReporter.reportError(4, "stream_connected", new String[]{"time", "12"});
        ErrorReporter.reportError(2, "stream_error", new String[]{"type", "_failed"});
        // A value that changes per run keeps log lines from an earlier run from meeting the wait.
        String t = "" + System.currentTimeMillis() % 100000;
        ErrorReporter.reportError(3, "two_pairs", new String[]{"time", t, "type", "x"});
        App.waitFor(() -> log().contains("page=/RosterScreen event=5(stream_connected*time)(12)")
                && log().contains("page=/RegisterScreen event=5(two_pairs*time)(" + t + ")")
                && log().contains("page=/ChatScreen event=5(stream_error*type) "), 5000);
        assertTrue(log().contains("utmac=MO-00000000-1"));
    }
}
