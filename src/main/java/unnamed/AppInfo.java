package unnamed;

public final class AppInfo extends AppInfoBase {

	protected AppInfo() {
	}

	public static String appName = "Chat for Facebook Pro";

	/**
	 * The key the login screen is handed once when it is built.
	 */
	static int displayAccessCode = javax.microedition.lcdui.Canvas.KEY_POUND;

	public final static String[] appInfoLines = {
		"Chat for Facebook Pro",
		"Version %V", 
		"",
		"For Bluefield copyright info,please visit",
		"http://bluefield.example/apps/",
		"chat-for-facebook-pro",
		"",
		"Chat for Facebook pro is",
		"using google analytics ME",
		"http://kenai.com/projects/",
		"googleanalyticsme"
	};


}
