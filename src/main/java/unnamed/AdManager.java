package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An ad on screen: the banner of the chat screens (getInstance) or the full-screen ad (AdScreen).
 * It holds the AdView that fetches the ad; AdRefreshTask hands each fetched image to it.
 */
final class AdManager extends Widget {
    /** Full-screen ads are on (set after the handshake). */
    static boolean enabled = false;
    /** Flips on each refresh while full-screen ads are on. */
    static boolean adVisible = false;
    /** The menu of the last ad shown, with its "Open link" entry. */
    static MenuList menu;
    static Label label;
    static Strings resources = Strings.getInstance();
    private static AdManager instance;

    private final AdFetcher ad;
    private int width;
    private Bitmap banner;
    private boolean visible;
    private boolean started;

    AdManager(String type, int width) {
        this.width = width;
        ad = (AdFetcher) AdView.create(type);
        ad.setHolder(new AdHolder(this));
    }

    /**
     * The banner of the chat screens.
     */
    static AdManager getInstance() {
        if (instance == null) instance = new AdManager(AdView.bannerType, Display.getInstance().getWidth() - 7);
        return instance;
    }

    /**
     * The banner, its ads scaled to width; starts fetching them when the handshake allows banners.
     */
    static AdManager create(int width) {
        AdManager banner = getInstance();
        banner.width = width;
        banner.start();
        return banner;
    }

    static AdView getAdView(AdManager m) {
        return m.ad;
    }

    static int getAdWidth(AdManager m) {
        return m.width;
    }

    /**
     * Drops the fetched image once it is shown, so a refresh only shows a newly fetched one.
     */
    static void clearAd(AdManager m) {
        m.ad.setImage(null);
    }

    /**
     * Fetches the ad now and then at the handshake's refresh interval, unless the ad engine is
     * "NONE" or the ad type leaves out this kind of ad. Only the first call counts.
     */
    void start() {
        boolean allowed = ad.getType().equals(AdView.bannerType) ? isBannerEnabled() : isFullscreenEnabled();
        if (started || getProvider().equals("NONE") || !allowed) return;
        started = true;
        Display.getTimer().schedule(new AdRefreshTask(ad), 10L, AdSessionManager.getInstance().getRefreshInterval());
    }

    /**
     * Fetches the next ad now (after this one was opened).
     */
    void next() {
        ad.scheduleFetch();
    }

    /**
     * The ad engine the handshake named; "NONE" when ads are off.
     */
    String getProvider() {
        return AdSessionManager.getInstance().getAdEngine();
    }

    boolean isBannerEnabled() {
        return AdSessionManager.getInstance().isBannerAdShown();
    }

    boolean isFullscreenEnabled() {
        return AdSessionManager.getInstance().isFullScreenAdShown();
    }

    void setBanner(Bitmap image) {
        banner = image;
        setDirty(true);
    }

    /**
     * A visible ad takes its image's height and can be chosen.
     */
    void setVisible(boolean visible) {
        this.visible = visible;
        setFocusable(visible);
    }

    void setMenu(MenuList menu) {
        setFrame(menu);
    }

    public int getPreferredSize(PaintContext g) {
        measuredSize = visible && banner != null ? banner.getHeight() + 4 : 0;
        return measuredSize;
    }

    protected void paintContent(PaintContext g, int w, int h) {
        if (!visible || banner == null) return;
        g.setColor(focused ? Theme.colorHighlight : Theme.colorBackground);
        g.fillRect(0, 0, w, h);
        g.drawImage(banner, (w - banner.getWidth()) / 2, 2, Graphics.TOP | Graphics.LEFT);
    }
}
