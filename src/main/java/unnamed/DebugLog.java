/*
 * Collects log entries in a static vector through add. The methods reset, addLog, d and flush have
 * empty bodies.
 */
package unnamed;

import java.util.Vector;

/**
 * 
 * Class representing Debug logging. 
 */
public final class DebugLog {

	private static Vector entries = new Vector();
	
	private DebugLog(){}
	
	public static void add(LogEntry logEntry) {
		entries.addElement(logEntry);
	}

	public static void reset() {
	}

	public static void addLog() {
	}

	public static void d() {
	}
	
	public static void flush() {
	}

}
