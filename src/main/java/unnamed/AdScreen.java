package unnamed;

import weltano.LampiroFB;

/**
 * The full-screen ad, shown when a chat is left. Choosing the ad opens its link; Back goes to
 * the screen the chat went back to.
 */
final class AdScreen extends MenuScreen {
    private static AdScreen instance;
    final AdManager ad;
    private final Label backCommand = new Label(Strings.getInstance().get(1));

    private AdScreen() {
        ad = new AdManager(AdView.fullPageType, Display.getInstance().getWidth() - 7);
        append(ad);
        select(0);
        MenuList menu = new MenuList("");
        menu.append(backCommand);
        setOverlay(menu);
        ad.start();
    }

    static AdScreen getInstance() {
        if (instance == null) instance = new AdScreen();
        return instance;
    }

    public void onItemActivated(Widget widget) {
        if (widget == ad) {
            LampiroFB.instance.openUrl(AdManager.getAdView(ad).getText());
            ad.next();
        }
    }

    /**
     * Back leaves; the ad's menu entry opens the ad.
     */
    public void onSubItemSelected(MenuList menu, Widget widget) {
        if (widget == backCommand) {
            Display.getInstance().closeScreen(this);
        } else if (menu == ad.getFrame()) {
            onItemActivated(ad);
        }
    }
}
