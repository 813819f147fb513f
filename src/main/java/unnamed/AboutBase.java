/*
 * Static initializer assembles about-screen text lines; protected constructor limits creation to
 * subclasses and package.
 */
package unnamed;

public class AboutBase {
    static {
        String[] lines = {AppInfo.appName, "Acme 2011", "", "For more details,license and", "copyright information visit", "http://apps.acme.example/apps", "", "Friends In Motion Chat", "%V"};
    }

    protected AboutBase() {
    }
}
