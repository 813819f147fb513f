package unnamed;

public final class AppInfo extends AppInfoBase {

	protected AppInfo() {
	}

	public static String appName = "Chat for Facebook Pro";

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
