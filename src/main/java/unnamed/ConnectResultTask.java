/*
 * Background task that resets the ad session, rebuilds the RegisterScreen form and moves focus to
 * the login button when its command bar is shown. It then reports the reset status with an alert:
 * an error for JSON_ERROR, a warning for NETWORK_ERROR and an info alert for OK. Any other status
 * shows nothing.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;

final class ConnectResultTask implements Runnable {
    private final RegisterScreen screen;

    ConnectResultTask(RegisterScreen screen) {
        this.screen = screen;
    }

    @Override
    public final void run() {
        String adEngineStatus = AdSessionManager.getInstance().resetSession();

        RegisterScreen.refresh(screen);
        if (screen.containsChild(screen.commandBar2)) {
            screen.selectChild(screen.commandBar2);
            screen.commandBar2.selectChild(RegisterScreen.getLoginCommand(screen));
            screen.requestRepaint();
        }

        if (adEngineStatus.equals("JSON_ERROR")) {
            Display.showAlert(AlertType.ERROR, RegisterScreen.getStrings().get(35), RegisterScreen.getStrings().get(7));
        }
        else if (adEngineStatus.equals("NETWORK_ERROR")) {
            Display.showAlert(AlertType.WARNING, RegisterScreen.getStrings().get(35), RegisterScreen.getStrings().get(3));
        }
        else if (adEngineStatus.equals("OK")) {
            Display.showAlert(AlertType.INFO, "", RegisterScreen.getStrings().get(904));
        }

    }
}
