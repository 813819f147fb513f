/*
 * Drives the ad features end to end against the local test servers. handshake writes ad settings
 * into the handshake answer file and runs a session init. openChat builds a fresh chat screen with
 * bob, and leave feeds a menu choice to a screen under the display lock. The tests run in name
 * order, a_ to e_. The After hook returns to the roster between tests, and the AfterClass hook
 * turns ads off for the other test classes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

/**
 * Ads from the stand-in's ad server: the fetch and decode, the handshake's ad settings, and the
 * banner and full-screen ad of the chat screen.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdTest {
    /**
     * Every fetched ad's text must start with this click link.
     */
    private static final String AD_LINK = "http://ads.adnetwork.example/click?ad=";

    /** Runs a handshake whose answer carries these ad settings. */
    private static void handshake(String type, String engine, String refresh) throws Exception {
        // The file is written after App.start, because start rewrites handshake.properties with
        // ads off.
        App.start();
        try (FileWriter w = new FileWriter(new File(App.DATA, "handshake.properties"))) {
            w.write("update.status=0\npromotional.ad_type=" + type + "\npromotional.ad_engine=" + engine
                    + "\npromotional.ad_refresh=" + refresh + "\n");
        }
        // A known session key lets initSession answer "OK" without going through the login screen.
        SessionStore.getInstance().sessionKey = App.ALICE;
        assertEquals("OK", AdSessionManager.getInstance().initSession());
    }

    /** Opens a new chat screen with bob (one made before would keep the ad settings of then). */
    private static ChatScreen openChat() throws Exception {
        // Only logs in when no session user exists yet, so one login serves all the tests.
        if (Bootstrap.instance().getSelf() == null) App.login();
        String bob = "bob@chat.facebook.com";
        App.waitFor(() -> Bootstrap.instance().getRoster().getContact(bob) != null, 5000);
        synchronized (Display.getLock()) {
            // Dropping the cached chat forces showChat to build a new screen, which reads the
            // current ad settings.
            RosterScreen.getChatMap().remove(bob);
            RosterScreen.getInstance().showChat(bob);
        }
        return (ChatScreen) App.screen();
    }

    /**
     * Passing a null menu makes the screen treat the entry as a direct command, such as Back.
     */
    private static void leave(MenuScreen screen, Widget entry) {
        synchronized (Display.getLock()) {
            screen.onSubItemSelected(null, entry);
        }
    }

    /**
     * Restores a pristine data file from stubs/data over the changed copy.
     */
    private static void copyData(String name) throws Exception {
        Files.copy(new File("stubs/data", name).toPath(), new File(App.DATA, name).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Closes any open chat and shows the roster again, so that the next test starts from the same
     * screen.
     */
    @After
    public void backToTheRoster() {
        synchronized (Display.getLock()) {
            if (App.screen() instanceof ChatScreen) ((ChatScreen) App.screen()).closeChat();
            if (Bootstrap.instance().getSelf() != null) Display.getInstance().showScreen(RosterScreen.getInstance(), null);
        }
    }

    /** Ads off again for the other tests. */
    @AfterClass
    public static void adsOff() throws Exception {
        handshake("0", "NONE", "5");
    }

    @Test
    public void a_anAdIsFetchedAndItsImageScaledToTheView() throws Exception {
        App.start();
        AdFetcher ad = (AdFetcher) AdView.create(AdView.bannerType);
        ad.setWidth(100);
        AdFetcher.fetchAd(ad);
        assertTrue(ad.getText().startsWith(AD_LINK));
        // the stand-in's images are 176x24
        assertEquals(100, ad.getImage().getWidth());
        // Scaling keeps the aspect ratio: 24 * 100 / 176 = 13.6, truncated to 13.
        assertEquals(13, ad.getImage().getHeight());
    }

    @Test
    public void b_anImageThatDoesNotDecodeLeavesTheAdAndTheSharedTimerRuns() throws Exception {
        App.start();
        for (String name : new String[]{"ad1.png", "ad2.png"}) {
            // Both ad images are overwritten with bytes that cannot decode; the finally block puts
            // the real ones back.
            Files.write(new File(App.DATA, name).toPath(), "not an image".getBytes("UTF-8"));
        }
        try {
            AdFetcher ad = (AdFetcher) AdView.create(AdView.bannerType);
            final boolean[] after = new boolean[1];
            // The refresh task and the marker task share Display's timer, so the marker running at
            // 300 ms shows that a failed decode did not stop the timer thread.
            Display.getTimer().schedule(new AdRefreshTask(ad), 0);
            Display.getTimer().schedule(new java.util.TimerTask() {
                public void run() {
                    after[0] = true;
                }
            }, 300);
            App.waitFor(() -> after[0], 5000);
            assertTrue(ad.getText().startsWith(AD_LINK));
            // The link is still taken even though the image stays null.
            assertNull(ad.getImage());
        } finally {
            copyData("ad1.png");
            copyData("ad2.png");
        }
    }

    @Test
    public void c_theHandshakeSetsEngineTypeAndRefresh() throws Exception {
        AdManager ads = AdManager.getInstance();
        handshake("1", "WELTANO", "2");
        assertEquals("WELTANO", ads.getProvider());
        assertTrue(ads.isBannerEnabled());
        assertFalse(ads.isFullscreenEnabled());
        // below 5 minutes means no refresh
        assertEquals(60000000, AdSessionManager.getInstance().getRefreshInterval());
        handshake("2", "WELTANO", "7");
        assertFalse(ads.isBannerEnabled());
        assertTrue(ads.isFullscreenEnabled());
        // Refresh is given in minutes: 7 * 60 * 1000 = 420000 ms.
        assertEquals(7 * 60 * 1000, AdSessionManager.getInstance().getRefreshInterval());
        handshake("0", "WELTANO", "5");
        assertFalse(ads.isBannerEnabled() || ads.isFullscreenEnabled());
        // The engine name is upper-cased, so "none" reads as "NONE".
        handshake("3", "none", "5");
        assertEquals("NONE", ads.getProvider());
    }

    @Test
    public void d_withEngineNoneNoAdIsFetchedOrShown() throws Exception {
        handshake("3", "NONE", "5");
        AdManager fresh = new AdManager(AdView.bannerType, 100);
        fresh.start();
        // Gives the new manager time to try a fetch; its ad text stays empty because the engine is
        // NONE.
        Thread.sleep(500);
        assertEquals("", AdManager.getAdView(fresh).getText());
        ChatScreen chat = openChat();
        assertFalse(chat.getChildren().contains(AdManager.getInstance()));
        leave(chat, chat.backCommand);
        assertTrue(App.screen() instanceof RosterScreen);
    }

    @Test
    public void e_bothShowABannerThatRefreshesAndOpensItsLinkAndAFullScreenAdOnLeaving() throws Exception {
        // Type 3 turns on both the banner and the full-screen ad.
        handshake("3", "WELTANO", "5");
        AdStarter.getInstance().refresh();
        ChatScreen chat = openChat();
        AdManager banner = AdManager.getInstance();
        assertTrue(chat.getChildren().contains(banner));
        // Waits until the banner has fetched an ad, so that it has a height and a menu frame.
        App.waitFor(() -> banner.getPreferredSize(null) > 0 && banner.getFrame() != null, 5000);

        // choosing the banner's "Open link" opens the ad's link and fetches the next ad
        List<String> opened = new Vector<>();
        // Opening a link goes through platformRequest, which the emulator reports as a message;
        // the listener collects those texts.
        Message.addListener((level, title, text, e) -> opened.add(text));
        String link = AdManager.getAdView(banner).getText();
        assertTrue(link.startsWith(AD_LINK));
        MenuList menu = banner.getFrame();
        synchronized (Display.getLock()) {
            // Choosing the first entry of the banner's frame menu is "Open link".
            chat.onSubItemSelected(menu, (Widget) menu.getChildren().elementAt(0));
        }
        App.waitFor(() -> opened.toString().contains(link), 5000);
        // Fetching the next ad builds a new frame menu, so the old menu object is replaced.
        App.waitFor(() -> banner.getFrame() != menu, 5000);

        // leaving the chat shows the full-screen ad; back goes to the roster
        leave(chat, chat.backCommand);
        assertTrue(App.screen() instanceof AdScreen);
        AdScreen screen = (AdScreen) App.screen();
        App.waitFor(() -> screen.ad.getPreferredSize(null) > 0, 5000);
        // The full-screen ad is its own view, not the banner.
        assertNotSame(banner, screen.ad);
        // The first overlay entry of the ad screen leads back to the roster.
        leave(screen, (Widget) screen.overlay.getChildren().elementAt(0));
        assertTrue(App.screen() instanceof RosterScreen);
    }
}
