package unnamed;

/**
 * One entry of the debug log.
 */
public final class LogEntry {
}
