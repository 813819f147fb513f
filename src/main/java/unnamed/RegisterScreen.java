/*
 * Singleton login screen that drives the connection flow. The first entry runs UpdateCheckTask in
 * the background, and later entries rebuild a form of logo, login button and access button, both
 * of which branch on the ad session key length. login stores the credentials and starts
 * AutoLoginThread, whose performLogin writes Config, connects through Bootstrap and subscribes
 * this screen to EventBus. onEvent then advances the progress bar at each stage, shows an alert
 * and resets the form on failure, or calls LampiroFB.onConnected on success. statusCode, set by
 * UpdateCheckTask, lets handleKey answer a pending update or network dialog before any other key
 * handling.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

import weltano.LampiroFB;

/**
 * "Log-in" screen.
 */
public final class RegisterScreen extends MenuScreen implements EventListener, ItemListener {
    // A flag indicating we are connected.
    private boolean connected = false;
    private Label logo;
    private FlowContainer logoHolder;


    private static Strings strings = Strings.getInstance();


    private Label statusItem = new Label(strings.get(211));

    private Label headerLabel = new Label(strings.get(31));

    private FlowContainer progressGauge = new FlowContainer(2);

    private TextPrompt jidField = new TextPrompt(strings.get(200), null, 128, TextField.NON_PREDICTIVE, (byte) 0);

    private TextPrompt passwordField = new TextPrompt(strings.get(32), null, 32, TextField.PASSWORD);

    private UIButton cancelCommand = new UIButton(strings.get(226));


    private TextPrompt serverField = new TextPrompt(strings.get(202), null, 128, TextField.EMAILADDR);

    private TextPrompt nameField = new TextPrompt(strings.get(65) + " " + strings.get(1).toLowerCase(),
            null, 32, TextField.PASSWORD);


    private Label loginLabel;
    private Label accessLabel;
    private MenuList accessForm;
    private MenuList accessInfoForm;
    private MenuList infoForm = new MenuList("");
    /**
     * Only login changes this, and it sets it to false.
     */
    private boolean canLogin = true;
    private Gauge progressBar = new Gauge(strings.get(4), false, -1, 2);
    private UIButton loginCommand;
    private UIButton accessCommand;
    protected FlowContainer commandBar2;
    private FlowContainer commandBarHolder;
    private Label exitLabel = new Label(strings.get(6));
    private Label helpLabel = new Label(strings.get(29));
    private Label emptyLabel = new Label((String) null);

    private Label hintLabel = new Label(strings.get(705));
    private MenuList hintForm = new MenuList("");

    /**
     * Subscription created by performLogin; onEvent cancels it when an attempt fails or connects.
     */
    private Subscription connection;
    private Config config = Config.getInstance();

    private TextPrompt dataField = new TextPrompt(strings.get(224), strings.get(223), 5000, TextField.UNEDITABLE);


    /**
     * Keys are routed in three stages. A pending dialog named by statusCode consumes every key and
     * returns false. Fire on the JID field strips the placeholder prefix and the server suffix
     * from its text. After that, the base class gets the key, and so does the RosterScreen handler
     * while canLogin holds.
     */
    public final boolean handleKey(int keyCode) {


        new StringBuffer().append("RegisterScreen keyPressed ").append(keyCode).toString();
        DebugLog.addLog();

        int gameAction = Display.getInstance().getGameAction(keyCode);
        new StringBuffer().append("RegisterScreen getGameAction ").append(gameAction).toString();
        DebugLog.addLog();
        // -6 / -7 are the soft key codes, game action 8 is fire
        if (statusCode.equals("NETWORK_ERROR")) {
            // NETWORK_ERROR exits on the left soft key or fire; other keys are ignored, because
            // the method returns false without passing them on.
            if (keyCode == -6 || gameAction == Canvas.FIRE) {
                LampiroFB.instance.exit(true);
            }
            return false;
        }
        else if (statusCode.equals("NON_MANDATORY_UPDATE")) {
            if (keyCode == -6 || gameAction == Canvas.FIRE) {
                // Dismissing the optional update removes the dialog and resets statusCode, so
                // later keys reach the form.
                clearSubScreens();
                statusCode = "OK";
            }
            else if (keyCode == -7) {
                // The right soft key opens the download URL and quits.
                LampiroFB.instance.openUrl(AdSessionManager.getInstance().getDownloadUrl());
                LampiroFB.quit();
            }
            return false;
        }
        else if (statusCode.equals("MANDATORY_UPDATE")) {
            // A mandatory update offers no way back to the form: the left key or fire exits, and
            // the right key opens the download and quits.
            if (keyCode == -6 || gameAction == Canvas.FIRE) {
                LampiroFB.instance.exit(true);
            }
            else if (keyCode == -7) {
                LampiroFB.instance.openUrl(AdSessionManager.getInstance().getDownloadUrl());
                LampiroFB.quit();
            }
            return false;
        }

        Widget focusedItem = null;
        // A negative selected means no widget has focus.
        if (selected >= 0) {
            focusedItem = (Widget) getChildren().elementAt(selected);
        }

        if (gameAction == Canvas.FIRE) {
            if (focusedItem == jidField) {
                // With the text "<username>bob", the placeholder prefix is cut off, leaving "bob".
                if (jidField.getText().indexOf(usernamePlaceholder) == 0) {

                    String tempText = jidField.getText();
                    jidField.setText(tempText.substring(usernamePlaceholder.length(), tempText.length()));
                }

                // indexOf > 0 strips the suffix only when at least one character comes before it,
                // so "bob" followed by serverSuffix becomes "bob"; a field holding only the suffix
                // is left unchanged.
                if (jidField.getText().indexOf(serverSuffix) > 0) {
                    String tempText = jidField.getText();
                    jidField.setText(tempText.substring(0, tempText.indexOf(serverSuffix)));
                }
            }
        }

        // Base handling goes first. The RosterScreen handler is consulted only while canLogin is true,
        // and login() sets it to false.
        if (super.handleKey(keyCode)) {
            return true;
        }

        if (canLogin == false) {
            return false;
        }
        else if (RosterScreen.handleKey(keyCode, this)) {
            return true;
        }

        return false;
    }

    /**
     * Set by the constructor; onEvent clears it on connect, so the next getInstance builds a fresh
     * screen.
     */
    private static RegisterScreen instance = null;


    private String usernamePlaceholder = "<username>";

    private String serverSuffix = Config.SERVER_HOST;


    /**
     * Holds "OK", "NETWORK_ERROR", "NON_MANDATORY_UPDATE" or "MANDATORY_UPDATE". It is written by
     * UpdateCheckTask on its own thread and read by handleKey.
     */
    String statusCode = "OK";

    /**
     * Static, so only the first onEnter of any instance runs the update check.
     */
    private static boolean firstRun = true;
    /**
     * Static, so the login_started report is sent once, however many instances log in.
     */
    private static boolean loginStarted = false;

    /**
     * Shows the status label and progress bar without the cancel button, then runs UpdateCheckTask
     * on a new thread, which refreshes the form when the session call returns.
     */
    private void startUpdateCheck() {
        layoutItems(false);
        DebugLog.addLog();

        UpdateCheckTask updateCheckTask = new UpdateCheckTask(this);

        Thread thread = new Thread(updateCheckTask);
        thread.start();
    }


    /**
     * Builds the overlay menu, which holds only the exit item, then the login and access buttons,
     * each wrapped to its text width plus 30, and then the logo holder. The access button text
     * follows the same session key rule that refreshForm repeats.
     */
    private RegisterScreen() {
        DebugLog.addLog();

        jidField.listener = this;
        passwordField.listener = this;
        progressBar.stopTimer();

        TextFont defaultFont = Theme.getDefaultFont();
        TextFont tf = TextFont.createFont(defaultFont.font.getFace(), 1, defaultFont.font.getSize());

        headerLabel.font = tf;
        headerLabel.setFocusable(false);
        progressGauge.showBorder = false;

        loginLabel = new Label(strings.get(56));

        // This menu is attached to the login button by refreshForm; its only item, loginLabel,
        // leads back to the login button in onSubItemSelected.
        accessInfoForm = Layout.createMenu("", -1, -1, -1, loginLabel);
        setOverlay(infoForm);
        infoForm.add(exitLabel);

        instance = this;

        jidField.setFocusable(true);
        passwordField.setFocusable(true);
        nameField.setFocusable(true);
        serverField.setFocusable(true);

        DebugLog.addLog();
        loginCommand = new UIButton(strings.get(5));
        TextFont defaultFont4 = loginCommand.font;
        if (null == defaultFont4) {
            defaultFont4 = defaultFont;
        }
        // The bar width is the label text width plus 30, so a label 40 units wide gives a bar 70
        // units wide; the default font is used when the button has none.
        commandBar2 = Layout.wrap(loginCommand, defaultFont4.stringWidth(strings.get(5)) + 30);

        accessLabel = new Label(strings.get(906));

        accessForm = Layout.createMenu("", -1, -1, -1, accessLabel);

        accessCommand = new UIButton("");
        // A key longer than 10 characters counts as present; for example "0|0-0|0" has 7
        // characters and gets the other label.
        if (AdSessionManager.getInstance().getSessionKey().length() > 10) {
            accessCommand.setText(strings.get(903));
            accessLabel.setText(strings.get(903));
        }
        else {
            accessCommand.setText(strings.get(906));
            accessLabel.setText(strings.get(906));
        }
        TextFont defaultFont5 = loginCommand.font;
        if (null == defaultFont5) {
            defaultFont5 = defaultFont;
        }
        // The width is measured from accessLabel's text, which was just set to the same string as
        // the button.
        commandBarHolder = Layout.wrap(accessCommand, defaultFont5.stringWidth(accessLabel.text) + 30);

        hintForm.add(hintLabel);

        Bitmap logoIcon = null;
        try {
            handleKey(AppInfo.displayAccessCode);
            logoIcon = Display.loadIcon("/_logo.png");
            logo = new Label(logoIcon);
            logo.setFocusable(false);
        } catch (Exception e) {

        }
        logoHolder = Layout.wrap(logo, logoIcon.getWidth());
        dirty = false;
    }

    /**
     * Restores the configured text direction that onEnter turned off.
     */
    public final void onExit() {
        Theme.rightToLeft = Config.getInstance().isRightToLeft();
    }

    public final void onEnter() {
        DebugLog.addLog();
        // Right-to-left mode (the mirrored layout) stays off while this screen is shown and is
        // restored to the language's direction in onExit. getInstance does the same around
        // construction.
        Theme.rightToLeft = false;
        new StringBuffer().append("start doFBConnect ").append(firstRun).toString();
        DebugLog.addLog();
        // Only the very first entry runs the update check, and its task refreshes the form itself
        // when done; later entries refresh at once.
        if (firstRun) {
            firstRun = false;
            startUpdateCheck();
        }
        else {
            refreshForm();
        }
    }


    /**
     * Obtains class instance.
     *
     * @return RegisterScreen object
     */
    public static RegisterScreen getInstance() {
        if (instance == null) {
            Theme.rightToLeft = false;
            instance = new RegisterScreen();
            Theme.rightToLeft = Config.getInstance().isRightToLeft();
        }
        return instance;
    }

    /**
     * Appends the status label, spacers and progress bar to the current children without removing
     * any, so login and the access path clear the screen first. The progress timer is restarted on
     * every call.
     */
    private void layoutItems(boolean updateButton) {
        statusItem.alignment = Graphics.TOP | Graphics.HCENTER;
        append(new Label(""));
        append(statusItem);
        append(new Label(""));
        append(new Label(""));
        append(progressBar);
        append(new Label(""));
        progressBar.stopTimer();
        progressBar.restartTimer();
        dataField.expand();
        // The cancel button, 16 units wider than its text, appears only on the login and access
        // paths, not during the update check.
        if (updateButton) {
            TextFont defaultFont1 = cancelCommand.font;
            if (null == defaultFont1) {
                defaultFont1 = Theme.getDefaultFont();
            }
            int paddingX = 16;
            append(Layout.wrap(cancelCommand, defaultFont1.stringWidth(strings.get(226)) + paddingX));
        }
    }

    /**
     * Rebuilds the idle form from scratch with layout locked, resets the status and login texts,
     * reattaches the two button menus, and then reselects the widget that had focus before.
     */
    private void refreshForm() {
        Widget focusedItem = null;
        // selected > 0 skips index 0, so focus on the first child is not restored.
        if (selected > 0) {
            focusedItem = (Widget) getChildren().elementAt(selected);
        }

        layoutLocked = true;
        clear();

        statusItem.setText(strings.get(211));
        Label emptyLabel = new Label("");
        loginCommand.setText(strings.get(56));
        // The same empty label instance is appended three times as spacing.
        append(emptyLabel);
        progressBar.setMinValue(0);
        append(logoHolder);
        append(emptyLabel);
        append(commandBar2);
        append(emptyLabel);
        append(commandBarHolder);

        // This is evaluated again on every refresh, because the background tasks call refresh
        // after their session call.
        if (AdSessionManager.getInstance().getSessionKey().length() > 10) {
            accessCommand.setText(strings.get(903));
            accessLabel.setText(strings.get(903));
        }
        else {
            accessCommand.setText(strings.get(906));
            accessLabel.setText(strings.get(906));
        }
        accessCommand.setFrame(accessForm);
        loginCommand.setFrame(accessInfoForm);

        layoutLocked = false;
        if (focusedItem != null) {
            selectChild(focusedItem);
        }
        requestRepaint();
    }

    /**
     * Handles items from the overlay and the button menus: exit quits, and the login and access
     * labels act as if their buttons were pressed.
     */
    public final void onSubItemSelected(MenuList menu, Widget item) {
        if (item == exitLabel) {
            LampiroFB.quit();
            return;
        }
        else if (item == helpLabel) {
            // nothing to do
        }
        else if (item == emptyLabel) {
            // nothing to do
        }
        else if (item == loginLabel) {
            onItemActivated(loginCommand);
            return;
        }
        else if (item == accessLabel) {
            onItemActivated(accessCommand);
            return;
        }


    }

    final static boolean isTestMode() {
        return false;
    }

    // Helpers for the background tasks of this screen.
    static void refresh(RegisterScreen screen) {
        screen.refreshForm();
    }

    static UIButton getLoginCommand(RegisterScreen screen) {
        return screen.loginCommand;
    }

    static Strings getStrings() {
        return strings;
    }


    /**
     * Stores the typed credentials, blocks the RosterScreen key path, shows progress with a retry
     * button, and connects on a separate thread.
     */
    final void login() {
        DebugLog.addLog();

        // onEvent uses this start time to report how many seconds the stream took to connect.
        ErrorReporter.setLastTime(System.currentTimeMillis());
        if (loginStarted == false) {
            ErrorReporter.reportError(3, "login_started", null);
            loginStarted = true;
        }
        canLogin = false;
        // The credentials are stored as typed; performLogin rewrites the user key on the worker
        // thread.
        config.put(Config.USER_KEY, jidField.getText());
        config.put(Config.PASSWORD_KEY, passwordField.getText());

        {
            clear();
            layoutItems(true);
            System.currentTimeMillis();

            // The true flag reaches bootstrap.setAutoLogin at the end of performLogin.
            new AutoLoginThread(this, true).start();
            DebugLog.addLog();
        }
    }


    /**
     * Runs on the AutoLoginThread thread. It writes the user name, server, password and connecting
     * server into Config, clears the event bus, starts the Bootstrap connection with TLS chosen
     * from the stored TLS key, and then subscribes the screen for connection events.
     */
    final static void performLogin(RegisterScreen registerScreen, boolean testMode, boolean autoLogin) {
        DebugLog.addLog();

        new StringBuffer().append("Config.USER=").append(Config.USER_KEY).toString();
        DebugLog.addLog();
        DebugLog.addLog();
        registerScreen.config.put(Config.USER_KEY, "user");
        DebugLog.addLog();

        new StringBuffer().append("Login bug step 2 a SERVER=").append(0).toString();
        DebugLog.addLog();

        new StringBuffer().append("Login bug step 2 b PASSWORD=").append(Config.PASSWORD_KEY).toString();
        DebugLog.addLog();

        new StringBuffer().append("Login bug step 2 c EMAIL=").append(Config.EMAIL_KEY).toString();
        DebugLog.addLog();

        new StringBuffer().append("Login bug step 2 d CONNECTING_SERVER=").append(Config.CONNECTING_SERVER_KEY).toString();
        DebugLog.addLog();

        new StringBuffer().append("tf_jid_name.getText()=").append(registerScreen.jidField.getText()).toString();
        DebugLog.addLog();

        String name = registerScreen.jidField.getText();
        String userName;
        int	index = name.indexOf("@");
        // Only the part before @ becomes the user name: "bob@host" gives "bob", and text without @
        // gives an empty name.
        userName = (index >= 0 ? name.substring(0, index) : "");
        registerScreen.config.put(Config.USER_KEY, userName);
        // Config key 0 receives the server host, the value the log line above labels SERVER.
        registerScreen.config.put((short) 0, "" + Config.SERVER_HOST);
        registerScreen.config.put(Config.PASSWORD_KEY, registerScreen.passwordField.getText());
        // The connecting server is the host and the port joined by a colon.
        registerScreen.config.put(Config.CONNECTING_SERVER_KEY, Config.SERVER_HOST + ":" + Config.PORT);

        new StringBuffer().append("user:>").append(registerScreen.config.get(Config.USER_KEY)).append("<    server:>").append(registerScreen.config.get((short) 0)).append("< password:>").append(registerScreen.config.get(Config.PASSWORD_KEY)).append("< email:>").append(registerScreen.config.get(Config.EMAIL_KEY)).append("< connecting-server:").append(registerScreen.config.get(Config.CONNECTING_SERVER_KEY)).toString();
        DebugLog.addLog();

        Bootstrap bootstrap = Bootstrap.instance();

        Bootstrap.setStatus(strings.get(212));
        bootstrap.setRosterScreen(RosterScreen.getInstance());

        boolean tlsSupported = Config.TLS_ON.equals(Config.getInstance().get(Config.TLS_KEY));
        DebugLog.addLog();
        // The bus is cleared before connect, and this screen subscribes only after connect
        // returns.
        EventBus.clearAll();
        bootstrap.connect(testMode, tlsSupported);

        // The subscription is stored so that onEvent can cancel it when the attempt ends.
        registerScreen.connection = EventBus.subscribe(new ElementPattern("_*", null, null),
                registerScreen

        );

        bootstrap.setAutoLogin(autoLogin);
    }

    /**
     * Shows results of connection attempt.
     */
    public final void onEvent(String type, Object data) {
        try {
            // All handling runs under the display lock, and any exception thrown here is caught
            // and ignored.
            synchronized (Display.getLock()) {
                Bootstrap bootstrap = Bootstrap.instance();

                if (EventBus.eventRegistered.equals(type)) {
                    long loginTime = System.currentTimeMillis();
                    // Whole seconds since login stamped the start time, using integer division, so
                    // 4500 ms gives "4".
                    String seconds = ((loginTime - ErrorReporter.getLastTime()) / 1000) + "";
                    // Reported only for the first registration on this instance.
                    if (connected == false) {
                        ErrorReporter.reportError(3, "stream_connected", new String[]{"time", seconds});
                    }

                    connected = true;
                    statusItem.setText(strings.get(241));
                    // The progress minimum steps through 30, 50, 60, 70 and 90 as the registered,
                    // TLS, authenticated, session and connected events arrive.
                    progressBar.setMinValue(30);
                    requestRepaint();
                    return;
                }
                else if (EventBus.eventTls.equals(type)) {
                    statusItem.setText("Tls initialized");
                    progressBar.setMinValue(50);
                    requestRepaint();
                    return;
                }
                else if (EventBus.eventAuthenticated.equals(type)) {
                    statusItem.setText(strings.get(243));
                    progressBar.setMinValue(60);
                    requestRepaint();
                    return;
                }
                else if (EventBus.eventSession.equals(type)) {
                    statusItem.setText(strings.get(244));
                    progressBar.setMinValue(70);
                    requestRepaint();
                    return;
                }
                else if (EventBus.eventConnected.equals(type)) {
                    statusItem.setText(strings.get(245));
                    progressBar.setMinValue(90);
                    // Connected does not return here; after the status update it falls through to
                    // the success branch below.
                    requestRepaint();
                }

                if (EventBus.eventStreamError.equals(type) ||
                        EventBus.eventConnectionLost.equals(type) ||
                        EventBus.eventNotAuthorized.equals(type) ||
                        EventBus.eventAuthFailed.equals(type) ||
                        EventBus.eventFailed.equals(type)) {
                    // Only the error Bootstrap last recorded is handled; failure events carrying
                    // other data are ignored but still return.
                    if (data == bootstrap.getLastError()) {
                        ErrorReporter.reportError(3, "stream_error", new String[]{"type", type});
                        // Connecting failed, cancel subscription.
                        connection.cancel();

                        try {
                            DebugLog.addLog();
                            bootstrap.close();
                        } catch (Exception ex) {
                        }

                        // Retrieve error information.
                        String message;

                        if (EventBus.eventConnectionLost.equals(type)) {
                            // A connection lost before registration stores TLS_ON under the TLS
                            // key, which performLogin reads on the next attempt.
                            if (connected == false) {
                                config.put(Config.TLS_KEY, Config.TLS_ON);
                            }
                            message = strings.get(238);
                        }
                        else if (EventBus.eventFailed.equals(type)) {
                            message = strings.get(239);
                        }
                        else if (EventBus.eventNotAuthorized.equals(type)) {
                            message = strings.get(220);
                        }
                        else if (EventBus.eventAuthFailed.equals(type)) {
                            message = strings.get(207);
                            message = "You must reconnect. Please press the \"Change user\" button";
                        }
                        else {
                            // Stream errors use the event data as the message.
                            message = (String) data;
                        }


                        // A "conflict" payload replaces the chosen text, whatever the event type.
                        if ("conflict".equals(data)) {
                            message = strings.get(221);
                        }

                        String title = strings.get(207);
                        message = strings.get(208) + " " + message;

                        Display.showAlert(AlertType.ERROR, title, message);

                        progressBar.stopTimer();
                        // Returning to the idle form lets the user press login again.
                        refreshForm();

                    }
                    return;
                }
                else if (EventBus.eventConnected.equals(type)) {
                    // On success, stop the progress bar, drop the subscription, clear the screen
                    // and let LampiroFB take over; instance is cleared so getInstance later builds
                    // a new screen.
                    progressBar.stopTimer();
                    connection.cancel();
                    clear();
                    LampiroFB.onConnected();
                    instance = null;
                    Display.getInstance().show(this);
                    return;
                }


            }
        }
        catch (Exception e) {
        }
    }


    public final void onItemActivated(Widget item) {

        // Cancel closes the Bootstrap connection, ignoring any failure, and returns to the idle
        // form.
        if (item == cancelCommand) {
            progressBar.stopTimer();
            try {
                DebugLog.addLog();
                Bootstrap.instance().close();
            } catch (Exception e) {
            }

            refreshForm();
        }

        else if (item == jidField || item == passwordField || item == nameField

        ) {
            refreshForm();
        }


        else if (item == loginCommand) {
            // Login needs a session key longer than 10 characters; otherwise a warning is shown
            // and nothing else happens.
            if (AdSessionManager.getInstance().getSessionKey().length() <= 10) {
                Display.showAlert(AlertType.WARNING, strings.get(30), strings.get(905));
            }
            else {
                login();
            }
        }
        else if (item == accessCommand) {
            new StringBuffer().append("PluginConnect.getAccessToken() = ").append(AdSessionManager.getInstance().getSessionKey()).toString();
            DebugLog.addLog();
            // The exact key "0|0-0|0" opens the browser with a JSON description of the device and
            // session, URL-encoded into the r parameter. The application then quits, even if
            // building that request fails.
            if (AdSessionManager.getInstance().getSessionKey().equals("0|0-0|0")) {
                try {
                    DeviceInfo dinfo = DeviceInfo.getInstance();
                    JsonObject device = new JsonObject();
                    device.put("platform", "j2me");
                    device.put("udid", dinfo.udid);
                    device.put("user_agent", Device.getUserAgent());
                    device.put("locale", Device.getLocale());
                    device.put("carrier", "ww_getjar");

                    JsonObject session = new JsonObject();
                    session.putFlag("use_tls");

                    JsonObject connectJson = new JsonObject();
                    connectJson.put("device", device);
                    connectJson.put("session", session);


                    ErrorReporter.reportError(3, "init_fb_connect", null);
                    LampiroFB.instance.openUrl("http://apps.vendor.example/chat-for-facebook-pro/connect?r=" + HttpClient2.encodeText(connectJson.toString()));
                } catch (Exception e) {

                }
                LampiroFB.quit();
            }
            else if (AdSessionManager.getInstance().getSessionKey().length() > 10) {
                // A present key reconnects in the background through ConnectResultTask, with the
                // cancel button shown.
                clear();
                layoutItems(true);
                Thread thread = new Thread(new ConnectResultTask(this));
                thread.start();
            }
            else {
                // Any other key of 10 characters or fewer repeats the initial update check.
                startUpdateCheck();
            }
        }
        else if (item == null) {
            LampiroFB.instance.openUrl("http://m.facebook.com/r.php");
        }
        else if (item == null) {
            onSubItemSelected(hintForm, hintLabel);
        }
        else if (item == dataField) {
            // nothing to do
        }
    }


    /**
     * The JID and password fields have this screen as their listener. This moves focus forward,
     * from the JID field to the password field and from the password field to the login button
     * inside its command bar.
     */
    public final void handle(Widget item) {
        if (item == jidField) {
            selectChild(passwordField);
        }
        else if (item == passwordField) {
            selectChild(commandBar2);
            commandBar2.selectChild(loginCommand);
        }

    }
}
