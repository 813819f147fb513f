/*
 * Parent of AppInfo. Its protected constructor means only subclasses and classes in the same
 * package can create an instance.
 */
package unnamed;

public class AppInfoBase {

	protected AppInfoBase() {	
	}


	static {
		String reviewInfo[] = {
			AppInfo.appName, //application name
			"Northwind Apps 2011", //copyright
			"", //empty line
			"For more details,license and",
			"copyright information visit",
			"http://apps.northwind.example/apps",
			"", //empty line
			"Friends In Motion Chat",
			"%V"
		};
	}
}
