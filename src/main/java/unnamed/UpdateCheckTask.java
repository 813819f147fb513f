/*
 * Runs the ad session initialisation off the UI thread, then rebuilds the RegisterScreen form and
 * focuses its login button. It then reacts to the returned status: an alert for JSON and network
 * errors, or an update dialog for optional or mandatory updates. When the status is OK and the ad
 * engine is not NONE, it enables ads if a full-screen ad is to be shown. A status matching no
 * branch does nothing further.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;

/**
 * Background check started by startUpdateCheck. The update and network results set
 * screen.statusCode, which RegisterScreen.handleKey uses to route keys to the shown dialog.
 */
final class UpdateCheckTask implements Runnable {
    private final RegisterScreen screen;

    UpdateCheckTask(RegisterScreen screen) {
        this.screen = screen;
    }

    @Override
    public final void run() {

        String adEngineStatus = AdSessionManager.getInstance().initSession();

        RegisterScreen.refresh(screen);
        // Focus moves to the login button only when refresh has placed its command bar on the
        // screen.
        if (screen.containsChild(screen.commandBar2)) {
            screen.selectChild(screen.commandBar2);
            screen.commandBar2.selectChild(RegisterScreen.getLoginCommand(screen));
            screen.requestRepaint();
        }

        DeviceInfo dinfo = DeviceInfo.getInstance();

        if (adEngineStatus.equals("JSON_ERROR")) {
            Display.showAlert(AlertType.ERROR, RegisterScreen.getStrings().get(35), RegisterScreen.getStrings().get(7));
            // Only the two error statuses are recorded through DeviceInfo; update statuses are
            // not.
            dinfo.record("JSON_ERROR1");
        }
        else if (adEngineStatus.equals("NETWORK_ERROR")) {
            screen.statusCode = "NETWORK_ERROR";
            Display.showAlert(AlertType.ERROR, RegisterScreen.getStrings().get(35), RegisterScreen.getStrings().get(3), RegisterScreen.getStrings().get(6), "", 17);
            dinfo.record("NETWORK_ERROR1");
        }
        else if (adEngineStatus.equals("NON_MANDATORY_UPDATE")) {
            screen.statusCode = "NON_MANDATORY_UPDATE";
            Display.showAlert(AlertType.WARNING, AdSessionManager.getInstance().getUpdateTitle(), AdSessionManager.getInstance().getUpdateMessage(), RegisterScreen.getStrings().get(13), RegisterScreen.getStrings().get(79), 20);
        }
        else if (adEngineStatus.equals("MANDATORY_UPDATE")) {
            screen.statusCode = "MANDATORY_UPDATE";
            Display.showAlert(AlertType.WARNING, AdSessionManager.getInstance().getUpdateTitle(), AdSessionManager.getInstance().getUpdateMessage(), RegisterScreen.getStrings().get(6), RegisterScreen.getStrings().get(79), 20);
        }
        else if (adEngineStatus.equals("OK") && !AdSessionManager.getInstance().getAdEngine().equals("NONE")) {
            RosterScreen d2 = RosterScreen.getInstance();
            AdStarter c2 = AdStarter.getInstance();
            if (AdSessionManager.getInstance().isBannerAdShown() || AdSessionManager.getInstance().isFullScreenAdShown()) {
                DebugLog.addLog();
                // A banner alone leads only to the input field read below; a full-screen ad also
                // enables AdManager and refreshes AdStarter.
                if(AdSessionManager.getInstance().isFullScreenAdShown()) {
                    AdManager.enabled = true;
                    c2.refresh();
                }
                d2.inputField.getText();
            }
        }
    }
}
