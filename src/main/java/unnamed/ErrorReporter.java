/*
 * Turns a screen index, a severity and key/value pairs into an ErrorReport and hands it to
 * Dispatcher.instance.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class ErrorReporter {
	private static long lastTime = 0;
	private static String[] screenNames = { "ConnectionFinder", "UIContact",
			"ChatScreen", "RegisterScreen", "RosterScreen", "LampiroFB",
			"Exception" };
	/**
	 * The current time in milliseconds as a string, fixed when the class loads.
	 */
	public static String sessionId = new StringBuffer().append( (new StringBuffer() ).append(System.currentTimeMillis()).toString()).toString();
	public static long getLastTime() {
		return lastTime;
	}

	public static void setLastTime(long lastTime) {
		ErrorReporter.lastTime = lastTime;
	}

	private ErrorReporter() {
		// Private Constructor
	}

	/**
	 * Report a error. The message array holds key/value pairs.
	 * 
	 */
	public static void reportError(int screenId, String severity,String[] msg) {

		Hashtable params = new Hashtable();

		if(msg!=null){
			// Reads msg as pairs: an odd trailing element is ignored, and a repeated key keeps its
			// last value.
			for (int i=0; i<msg.length/2; i++) {
				String key = msg[2*i];
				String value = msg[2*i+1];
				new StringBuffer().append( "put key : "+key+", value : "+value).toString();
				DebugLog.reset();
				params.put(key, value);
			}
		}

		// screenId must be 0 to 6, or this throws ArrayIndexOutOfBoundsException.
		String pageName = screenNames[screenId];
		// only the first entry is reported, its value parsed as a number
		Enumeration keys = params.keys();
		String firstKey = null;
		Integer code = null;
		try {
			if (keys.hasMoreElements()) {
				// Uses msg[0] rather than the enumerated key. For example {"code","404"} gives
				// code 404, while {"code","x"} leaves code null but keeps the key. When msg is
				// null, both the key and code stay null.
				firstKey = msg[0];
				code = Integer.valueOf((String) params.get(firstKey));
			}
		} catch (Exception e) {
		}
		ErrorReport err = new ErrorReport("/"+pageName,severity,firstKey,code);

		Dispatcher.instance.dispatch(err);
	}
}
